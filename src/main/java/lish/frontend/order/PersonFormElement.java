/*
 * Offers a combo box of the active persons, ordered by name and narrowed by the optional criteria,
 * inside a switch component so that the box can be rebuilt when its list changes. setValue looks
 * the person up by id in the loaded list; a person missing there triggers a reload, and if it is
 * still missing it is appended to a copy of the list. Every choice, by the user or through
 * setValueAndFireChange, fires the form change and then hands the chosen person to the consumer.
 * The enabled flag is stored so that each rebuilt box keeps the same editability.
 */
package lish.frontend.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.Criteria;

/**
 * Choice of the person of an order (customer or supplier) among the active persons matching the
 * criteria. A chosen person is also reported to the consumer (e.g. to take over the address).
 */
public class PersonFormElement extends AbstractFormElement<PersonView> implements Enable {

	private final Criteria criteria;
	private final Consumer<PersonView> personChanged;
	private final SwitchComponent component;
	/**
	 * Replaced, never changed in place: the stream's toList gives an unmodifiable list, which is
	 * why setValue copies it before adding a person.
	 */
	private List<PersonView> values;
	private Input<PersonView> comboBox;
	private boolean enabled = true;

	public PersonFormElement(PersonView key, Criteria criteria, Consumer<PersonView> personChanged) {
		super(key);
		this.criteria = criteria;
		this.personChanged = personChanged;
		this.component = Frontend.getInstance().createSwitchComponent();
		createComboBox();
	}

	private void createComboBox() {
		Criteria query = criteria != null ? Person.$.active().and(criteria) : Person.$.active();
		values = Backend.find(Person.class, query.order(Person.$.name)).stream().map(p -> ViewUtils.view(p, new PersonView())).toList();
		createComboBoxWith(values);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public PersonView getValue() {
		return comboBox.getValue();
	}

	@Override
	public void setValue(PersonView value) {
		// Matching goes by id, so a view coming from elsewhere is swapped for the instance with
		// the same id held in the list, the one the combo box can select; a null value or one
		// without id clears the selection.
		if (value != null && value.id != null) {
			PersonView listed = find(value);
			if (listed == null) {
				// e.g. a person created meanwhile, or an inactive one of an existing order
				createComboBox();
				listed = find(value);
				if (listed == null) {
					values = new ArrayList<>(values);
					values.add(value);
					createComboBoxWith(values);
					listed = value;
				}
			}
			comboBox.setValue(listed);
		} else {
			comboBox.setValue(null);
		}
	}

	private void createComboBoxWith(List<PersonView> list) {
		comboBox = Frontend.getInstance().createComboBox(list, "", input -> {
			fireChange();
			if (personChanged != null) {
				personChanged.accept(getValue());
			}
		});
		comboBox.setEditable(enabled);
		component.show(comboBox);
	}

	private PersonView find(PersonView value) {
		return values.stream().filter(v -> Objects.equals(v.id, value.id)).findFirst().orElse(null);
	}

	/**
	 * Sets the person as if the user had chosen it.
	 */
	public void setValueAndFireChange(PersonView value) {
		setValue(value);
		fireChange();
		if (personChanged != null) {
			personChanged.accept(getValue());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		comboBox.setEditable(enabled);
	}
}
