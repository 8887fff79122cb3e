/*
 * Mutable data classes for a chat request (model, messages and function definitions) and its reply
 * (choices, each holding a message that may carry a function call with a name and an arguments
 * string). The add and setter-style methods change the object in place and return the new or same
 * object, so calls can be chained.
 */
package lish.model.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenAi {

	public static class OpenAiRequest {
		public String model;
		public List<OpenAiMessage> messages = new ArrayList<>();
		public List<OpenAiFunction> functions = new ArrayList<>();
		
		/**
		 * Appends a new message with the given role and content and returns it, so a name can be
		 * chained on.
		 */
		public OpenAiMessage addMessage(String role, String content) {
			OpenAiMessage message = new OpenAiMessage();
			message.role = role;
			message.content = content;
			messages.add(message);
			return message;
		}
	}
	
	public static class OpenAiMessage {
		public String role;
		public String name;
		public String content;
		public String image_url;
		public OpenAiFunctionCall function_call;
		
		public OpenAiMessage name(String name) {
			this.name = name;
			return this;
		}
	}
	
	public static class OpenAiFunction {
		public String name;
		public String description;
		public OpenAiParameter parameters;
		
		public OpenAiFunction(String name) {
			this.name = name;
		}
		
		/**
		 * Creates the parameters object on the first call only. A later call with the same name
		 * replaces the earlier property. Returns the property so a description can be chained.
		 */
		public OpenAiProperty addParameter(String name, String type) {
			OpenAiProperty property = new OpenAiProperty();
			property.type = type;
			if (parameters == null) {
				parameters = new OpenAiParameter();
			}
			parameters.properties.put(name, property);
			return property;
		}
	}
	
	/**
	 * Properties are keyed by parameter name, and a HashMap keeps no insertion order.
	 */
	public static class OpenAiParameter {
		public String type = "object";
		public Map<String, OpenAiProperty> properties = new HashMap<>();
	}
	
	public static class OpenAiProperty {
		public String type;
		public String description;
		
		public OpenAiProperty description(String description) {
			this.description = description;
			return this;
		}
	}

	public static class OpenAiResponse {
		public List<OpenAiChoice> choices = new ArrayList<>();
	}
	
	public static class OpenAiChoice {
		public Integer index;
		public OpenAiMessage message;
	}
	
	public static class OpenAiFunctionCall {
		public String name;
		public String arguments;
	}

}
