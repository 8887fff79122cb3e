package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.sale.SaleEditor;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.order.Order;
import lish.model.order.OrderRef;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * A sale to a customer. A delivery sale has one or more deliveries, the invoice can be created
 * from the sale or from its deliveries.
 */
public class Sale extends Order<Sale, SalePosition> {
	public static final Sale $ = Keys.of(Sale.class);

	public static enum SaleStatus { draft, open, closed, cancelled }

	public static enum SaleType { delivery, direct, project }

	public SaleType saleType;

	public SaleStatus status;

	public PersonView customer;

	public Person.PaymentType paymentType;

	@Size(1023)
	public String invAddress;

	public Integer paymentInDays;

	public Discount discount;

	public OrderRef.InvoiceRef invoice;

	@Decimal(2)
	public BigDecimal valueInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	// the delivery new positions go to (the first one of the sale)
	public transient Delivery delivery;

	public transient List<Delivery> deliveries;

	public transient Selection<Account> account;

	@Size(255)
	public transient String accountTrxDescription;

	public transient Boolean hasInvoice;

	public transient Boolean hasPaidInvoice;

	public transient Boolean hasExactOpenInvoice;

	@Override
	public Sale getKeys() {
		return $;
	}

	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus", status);
		}
		return OrderStatus.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus orderStatus) {
		this.status = OrderStatus.set(orderStatus, OrderStatus.MAP_SALE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	/**
	 * Cash is paid to a cash account, prepayment and invoice to a bank account (preferably one
	 * marked for invoices). The first account is preselected.
	 */
	public static Selection<Account> getAccountSelection(Person.PaymentType paymentType) {
		List<Account> accounts;
		if (paymentType == Person.PaymentType.checkout) {
			accounts = Account.get().cashAccounts();
		} else if (paymentType == Person.PaymentType.prepayment || paymentType == Person.PaymentType.invoice) {
			accounts = Account.get().invoiceBankAccounts();
			if (accounts.isEmpty()) {
				accounts = Account.get().bankAccounts();
			}
		} else {
			accounts = List.of();
		}
		return new Selection<>(!accounts.isEmpty() ? accounts.get(0) : null, accounts);
	}

	public boolean isDraft() {
		return status == SaleStatus.draft;
	}

	/**
	 * Prepayment and checkout are paid at once to the selected account.
	 */
	public boolean doCreatePayment() {
		return (paymentType == Person.PaymentType.prepayment || paymentType == Person.PaymentType.checkout) && account != null && account.selectedValue != null;
	}

	public boolean hasManyDeliveries() {
		return deliveries != null && deliveries.size() > 1;
	}

	/**
	 * Choice of the delivery that gets new positions.
	 */
	public Selection<Delivery> getDeliverySelection() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliverySelection", deliveries);
		}
		return new Selection<>(delivery, deliveries != null ? deliveries : List.of());
	}

	/**
	 * Sets qtyDelivered (closed deliveries) and qtyInvoiced (invoices not cancelled) of every
	 * stored position.
	 */
	public void loadProgress() {
		for (SalePosition position : positions) {
			position.qtyDelivered = BigDecimal.ZERO;
			position.qtyInvoiced = BigDecimal.ZERO;
			if (position.id == null) {
				continue;
			}
			for (DeliveryPosition deliveryPosition : Backend.find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, position))) {
				if (deliveryPosition.delivery != null && deliveryPosition.delivery.status == Delivery.DeliveryStatus.closed && deliveryPosition.qty != null) {
					position.qtyDelivered = position.qtyDelivered.add(deliveryPosition.qty);
				}
			}
			for (InvoicePosition invoicePosition : Backend.find(InvoicePosition.class, By.field(InvoicePosition.$.salePosition, position))) {
				if (invoicePosition.invoice != null && invoicePosition.invoice.status != Invoice.InvoiceStatus.cancelled && invoicePosition.qty != null) {
					position.qtyInvoiced = position.qtyInvoiced.add(invoicePosition.qty);
				}
			}
		}
	}

	/**
	 * Drops the (empty) positions that have neither an article nor a text.
	 */
	public void removeEmptyPosition() {
		positions.removeIf(p -> (p.type == null || !p.type.isTotalModification()) && p.article == null && StringUtils.isBlank(p.text));
	}

	/**
	 * The article model knows no bundles, so there are no part positions to add.
	 */
	public void addBundlePartPositions() {
		// nothing to add
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new InvoiceCreator());
	}

	@Override
	public SaleEditor createEditor() {
		return new SaleEditor();
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		relatedOrders.addAll(Backend.execute(new OrderLoader(Delivery.class, this)));
		relatedOrders.addAll(Backend.execute(new OrderLoader(Invoice.class, this)));
	}
}
