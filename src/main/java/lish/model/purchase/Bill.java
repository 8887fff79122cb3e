/*
 * Incoming bill from a supplier, which plugs into AbstractInvoiceOrBill by returning its key
 * objects, using supplier as the order's person and naming the accounts and transaction types used
 * for booking it and its payment. The inherited code supplies the rest of the invoice behaviour
 * through these hooks.
 */
package lish.model.purchase;

import java.util.ArrayList;

import lish.frontend.finance.AbstractInvoiceOrBill;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.order.AbstractOrderEditor;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.NotNull;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.Criteria;

@Comment("Eingehende, zu bezahlende Rechnungen von Kreditoren")
public class Bill extends AbstractInvoiceOrBill<Bill, BillPosition> {
	public static final Bill $ = Keys.of(Bill.class);

	@Override
	public Bill getKeys() {
		return $;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}
	
	@Override
	public BillPosition getPositionKeys() {
		return BillPosition.$;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		// Restricts the person choice to suppliers.
		return Person.SUPPLIER;
	}

	public PersonView supplier;
	
	@Comment("Entweder supplier oder purchase muss gesetzt sein")
	public Purchase purchase;
	
	@Override
	public PersonView getPerson() {
		// The supplier field serves as the generic person of the order.
		return supplier;
	}
	
	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	@Override
	public void getActions(ActionGroup actions) {
		// The payment action is offered only when Settings does not report external accounting.
		if (!Settings.get().externalAccounting()) {
			actions.add(new PaymentEditor());
		}
	}

	@Override
	public AbstractOrderEditor<Bill, BillPosition> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Related orders are looked up among purchases and intakes through the inherited helper.
		loadRelatedOrders(relatedOrders, Purchase.class, Intake.class);
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		// Transaction type used when the bill is booked; getPaymentAccountTrxType gives the one
		// for its payment.
		return AccountTrx.AccountTrxType.bill;
	}
	
	@Override
	public @NotNull Account getAccountArticles() {
		// Account for article lines; services and VAT use the two accounts below.
		return Account.get().aufwandArtikel;
	}
	
	@Override
	public @NotNull Account getAccountServices() {
		return Account.get().aufwandDienstleistungen;
	}
	
	@Override
	public @NotNull Account getAccountVat() {
		return Account.get().vatVorsteuer;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.billPayment;
	}
}
