/*
 * First step of a new sale: a small form asks for the sale type and its options, and save returns
 * the model untouched. finished builds the matching order editor from the model and runs it with
 * the listener set through setEditorFinishedListener. The model's visibility methods show
 * prepayment and delivery closed only for delivery sales and the invoice flag only for direct
 * sales, and the description text follows the type and options.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.order.OrderEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.order.Order;
import lish.model.order.Position;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.resources.Resources;

public class NewSaleMenu extends Editor.NewObjectEditor<NewSaleMenu.NewSaleEditModel> {
	/**
	 * Handed to the follow-up editor's run; it stays null unless setEditorFinishedListener was
	 * called.
	 */
	private Consumer<Order<?, ?>> finishedEditorListener;

	@Override
	public String getTitle() {
		return Resources.getString("NewSaleMenu.title");
	}

	public int getHeight() {
		return 500;
	}
	
	public void setEditorFinishedListener(Consumer<Order<?, ?>> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}

	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<NewSaleEditModel>(3);
		RadioButtonsFormElement<Sale.SaleType> saleTypeFormElement = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType);
		form.line(saleTypeFormElement);
		form.line(NewSaleEditModel.$.prepayment, NewSaleEditModel.$.deliveryClosed);
		form.line(NewSaleEditModel.$.invoice);
		form.group("description");
		// Bound to the description method property, so its text changes with the type and options
		// chosen above.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5); // longtext
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);

		return form;
	}

	public static class NewSaleEditModel {
		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);

		@NotEmpty
		public Sale.SaleType newSaleType = Sale.SaleType.delivery;
		
		public PersonView customer;

		@NotEmpty
		@Visible("isOrder")
		public Boolean prepayment = false;
		
		@NotEmpty
		@Visible("canBeClosed")
		public Boolean deliveryClosed = false;
		public boolean isOrder() {
			return newSaleType == Sale.SaleType.delivery;
		}
		public boolean canBeClosed() {
			// Delivery closed is offered only for a delivery sale without prepayment; ticking
			// prepayment hides it again.
			return isOrder() && !prepayment;
		}
		
		@NotEmpty
		@Visible("isDirect")
		public Boolean invoice = false;
		
		public boolean isDirect() {
			return newSaleType == Sale.SaleType.direct;
		}
		
		public List<NewSalePosition> positions;

		public String getDescription() {
			if (Keys.isKeyObject(this)) {
				// On the key object this declares description as a method property that depends on
				// newSaleType, prepayment and invoice.
				return Keys.methodOf(this, "description", newSaleType, prepayment, invoice);
			} else {
				// Each key starts with SaleType's simple name. A delivery with prepayment reads
				// SaleType.deliveryPrepayment.description and a direct sale with invoice reads
				// SaleType.directInvoice.description. Anything else reads
				// SaleType.<type>.description, or null without a type.
				if (newSaleType == Sale.SaleType.delivery && prepayment) {
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "Prepayment.description");
				} else if (newSaleType == Sale.SaleType.direct && invoice) {
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "Invoice.description");
				} else {
					return newSaleType != null ? Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + ".description") : null;
				}
			}
		}
	}
	
	public static record NewSalePosition(Position.PositionArticle article, BigDecimal qty) {
				
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel object) {
		return object;
	}

	public OrderEditor<?, ?> createEditor(NewSaleEditModel object) {
		OrderEditor<?, ?> creator;
		switch (object.newSaleType) {
		case direct:
			creator = new DirectSaleCreator(object);
			break;
		case delivery:
		// Delivery and any other type fall through to SaleCreator.
		default:
			creator = new SaleCreator(object);
			break;
		}
		return creator;
	}

	@Override
	protected void finished(NewSaleEditModel object) {
		OrderEditor<?, ?> editor = createEditor(object);
		editor.run(finishedEditorListener);
	}
}
