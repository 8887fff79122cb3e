/*
 * Holds small reference types that point at an invoice or a bill through its id, number and date.
 * Both render as the number. Only the invoice reference has a factory and a way back to the full
 * invoice.
 */
package lish.model.order;

import java.time.LocalDate;

import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;

/**
 * References to orders, stored as the id of the order.
 */
public class OrderRef {

	public static class InvoiceRef implements View<Invoice>, Rendering {
		public Integer id;
		@Size(32)
		public String number;
		public LocalDate date;

		public static InvoiceRef of(Invoice invoice) {
			// A null invoice gives a null reference, not an empty one, so callers must check for
			// null before rendering it.
			return invoice != null ? ViewUtils.view(invoice, new InvoiceRef()) : null;
		}

		@SuppressWarnings("unchecked")
		public <T> T viewed() {
			return (T) ViewUtils.viewed(this);
		}

		@Override
		public CharSequence render() {
			return number;
		}
	}

	public static class BillRef implements View<Bill>, Rendering {
		public Integer id;
		@Size(32)
		public String number;
		public LocalDate date;

		@Override
		public CharSequence render() {
			return number;
		}
	}
}
