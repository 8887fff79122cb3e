/*
 * Cancels an open invoice: the editor is offered only for open invoices and shows the invoice in
 * an order form without its related orders. On save it runs one backend transaction that cancels
 * the invoice, updates the invoiced values for it through SaleInvoiceValuesUpdateTransaction and
 * returns the invoice read again.
 */
package lish.frontend.sale;

import java.text.MessageFormat;

import lish.backend.finance.OrderStornoTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderForm;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class InvoiceCancellationCreator extends OrderEditor<Invoice, InvoicePosition> {

	public InvoiceCancellationCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return clazz == Invoice.class && status == OrderStatus.open;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceCancellationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Invoice> createForm() {
		// The overridden buildRelatedOrders does nothing, so this form shows no related orders.
		return new OrderForm<Invoice, InvoicePosition>(Invoice.$, false) {
			@Override
			protected void buildRelatedOrders() {
			}
		};
	}

	@Override
	protected void initializeObject(Invoice object, boolean isNew) {
		super.initializeObject(object, isNew);
	}

	@Override
	protected Invoice save(Invoice object) {
		return Backend.execute(new InvoiceCancellationTransaction(object));
	}

	public record InvoiceCancellationTransaction(Invoice invoice) implements Transaction<Invoice> {

		@Override
		public Invoice execute() {
			// The cancellation runs first and the value update second, both inside the one
			// transaction that save executes.
			new OrderStornoTransaction(invoice).execute();
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(invoice);
			return read(Invoice.class, invoice.id); // Um alle Referenzen (z.B. alle OrderRefs der Order) vorhanden sind			
		}

	}

}
