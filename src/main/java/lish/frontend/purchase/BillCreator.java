/*
 * Editor that creates a bill, either on its own or from a selected purchase. With a purchase, a
 * clone's data and positions are copied into the bill, and the purchase is kept so that saving can
 * link it back. Saving runs BillCreatorTransaction. The transaction stores the bill as open, books
 * it, sets the purchase's bill reference and, for a bill marked paid, books a payment. The record
 * can also be built straight from a purchase, giving a bill dated today.
 */
package lish.frontend.purchase;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderPage;
import lish.model.finance.Account;
import lish.model.order.OrderBase;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class BillCreator extends OrderEditor<Bill, BillPosition> {
	/**
	 * Fixed per editor; it picks the form variant and decides whether validation requires a
	 * person.
	 */
	private boolean basedOnPurchase;
	/**
	 * Set only when a purchase was selected in initializeObject; otherwise stays null and the
	 * transaction then skips the purchase update.
	 */
	private OrderBase<?, ?> billedOrder;
	
	public BillCreator(boolean basedOnPurchase) {
		super(Bill.$, BillPosition.$);
		this.basedOnPurchase = basedOnPurchase;
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Only purchases that are neither draft nor cancelled can be billed; other order classes
		// fall back to the inherited rule.
		if (clazz == Purchase.class) {
			return status != OrderStatus.draft && status != OrderStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}
	
	@Override
	protected Form<Bill> createForm() {
		return new BillForm(basedOnPurchase);
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		if (getSelectedOrder() instanceof Purchase purchase) {
			// Works on a clone, so the changes below leave the selected purchase itself untouched.
			purchase = CloneHelper.clone(purchase);
			purchase.relatedOrders = null;
			// The list is emptied first, so the bill ends up with exactly the purchase's
			// positions.
			bill.positions.clear();
			bill.from(purchase);
			purchase.positions.forEach(p -> addPosition(bill, p));
			billedOrder = purchase;
			// The booking description is the purchase's resource name followed by its number.
			bill.accountTrxDescription = Resources.getString(Purchase.class) + " " + billedOrder.number;
		}
		// The form's account list has no empty choice, so the first liquid account in the bill's
		// currency is preset (a paid bill is paid from it).
		bill.account = Account.get().liquide().stream().filter(a -> StringUtils.equals(a.currency, bill.currency)).findFirst().orElse(null);
	}
	
	/**
	 * Copies one position of any order type into a new bill position and links it back to the
	 * bill.
	 */
	private static void addPosition(Bill bill, Position<?, ?> position) {
		BillPosition billPosition = new BillPosition();
		billPosition.copy(position);
		billPosition.bill = bill;
		bill.positions.add(billPosition);
	}

	@Override
	protected void validateOrder(Bill bill, List<ValidationMessage> validationMessages) {
		super.validateOrder(bill, validationMessages);
		// as the form marks it: without a purchase a person must be chosen
		if (!basedOnPurchase) {
			validatePersonNotEmpty(bill, validationMessages);
		}
	}

	@Override
	protected Bill save(Bill bill) {
		// billedOrder is null for a bill without a purchase.
		return Backend.execute(new BillCreatorTransaction(bill, billedOrder));
	}

	@Override
	protected void finished(Bill bill) {
		Frontend.show(new OrderPage<>(bill, List.of()));
	}
	
	/**
	 * billedOrder is nullable. Without it, the bill is only saved, booked and, if paid, paid.
	 */
	public static record BillCreatorTransaction(Bill bill, @Nullable OrderBase<?, ?> billedOrder) implements Transaction<Bill> {

		/**
		 * Creates the bill from the purchase without the editor, so no account or booking
		 * description is set here.
		 */
		public BillCreatorTransaction(Purchase purchase) {
			this(createBillFromPurchase(purchase), purchase);
		}

		private static Bill createBillFromPurchase(Purchase purchase) {
			Bill bill = new Bill();
			bill.from(purchase);
			bill.date = LocalDate.now();
			purchase.positions.forEach(p -> addPosition(bill, p));
			return bill;
		}

		@Override
		public Bill execute() {
			// The bill is saved and booked open against the creditors; a paid bill is then paid
			// from its account (the chosen liquid account) below.
			boolean paid = bill.status == Invoice.InvoiceStatus.paid;
			bill.status = Invoice.InvoiceStatus.open;
			Bill savedBill = new SaveOrderTransaction<>(bill).execute();
			new AccountInvoiceTransaction<>(savedBill).execute();
			if (billedOrder != null) {
				// The purchase is read fresh by id, so the update changes only its bill reference
				// on the stored state.
				Purchase purchase = repository().read(Purchase.class, billedOrder.id);
				purchase.bill = ViewUtils.view(savedBill, new OrderRef.BillRef());
				update(purchase);
			}
			// After the payment, the bill is read again so the returned copy includes it.
			if (paid) {
				// Account and description come from the bill as passed in, and the payment targets
				// the saved bill.
				new PaymentTransaction(bill.account, bill.accountTrxDescription, savedBill).execute();
				savedBill = read(Bill.class, savedBill.id);
			}
			return savedBill;
		}
	}
	
}
