/*
 * Runs a direct sale from the choices made in the new-sale menu. The menu's invoice flag sets the
 * payment type and the account. A customer and an invoice address are required only for invoice
 * payment, or when the settings demand it. Saving copies each position's chosen stock charge
 * before a DirectSaleTransaction runs, and the finished step opens a PDF page of the resulting
 * invoice, or of the sale when no invoice was made.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.order.DirectSaleTransaction;
import lish.model.admin.Settings;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.report.OrderPdfPage;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.validation.ValidationMessage;

//NUR FÜR direkt verkauf
public class DirectSaleCreator extends SaleCreator {

	public DirectSaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	protected String getResourceName() {
		return DirectSaleCreator.class.getSimpleName();
	}
	
	@Override
	protected void validateOrder(Sale object, List<ValidationMessage> validationMessages) {
		// Checkout sales need no customer unless the setting saleCustomerAddressNotEmpty is true;
		// a null setting counts as false.
		if (object.paymentType == Person.PaymentType.invoice || Boolean.TRUE.equals(Settings.get().saleCustomerAddressNotEmpty)) {
			validatePersonNotEmpty(object, validationMessages);
			validateAddressNotEmpty(object, Sale.$.invAddress, validationMessages);
		}		
	}
	

	@Override
	protected void initializeObject(Sale object, boolean isNew) {
		super.initializeObject(object, isNew);
		// Runs after the base initialization, so these two values replace whatever it set.
		object.paymentType = newSaleEditModel.invoice ? Person.PaymentType.invoice : Person.PaymentType.checkout;
		object.account = Sale.getAccountSelection(object.paymentType);
	}

	@Override
	protected Sale save(Sale object) {
		// The charge chosen with the stock is the one the stock movement takes the article from.
		for (SalePosition p : object.positions) {
			if (p.stockQtySelection != null && p.stockQtySelection.selectedValue != null && p.stockQtySelection.selectedValue.articleCharge != null) {
				p.specificId = p.stockQtySelection.selectedValue.articleCharge.id;
			}
		}
		return Backend.execute(new DirectSaleTransaction(object, object.account.selectedValue));
	}

	@Override
	protected void finished(Sale object) {
		Frontend.show(new OrderPdfPage(object.invoice != null ? object.invoice.viewed() : object));
	}
}
