/*
 * Saves any order or position-holding document. Before storing, preProcess sets the order value
 * and, for invoices and bills, each position value. It also draws the next number for a new
 * document that has none. check rejects a save when a subclass sets allowed statuses and the
 * stored status is not among them. checkQuery reads the id, last update, last changing user and
 * status of the row being saved.
 */
package lish.backend.order;

import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.PositionBase;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.util.IdUtils;

public class SaveOrderTransaction<ORDER extends OrderBase<ORDER, P>, P extends PositionBase<P, ORDER>> extends SaveDboTransaction<ORDER> {
	private static final long serialVersionUID = 1L;

	public SaveOrderTransaction(ORDER dbo) {
		super(dbo);
	}
	
	/**
	 * Null means any status may be saved; a subclass returns the allowed statuses to enforce them
	 * in check.
	 */
	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	/**
	 * Null by default; the direct purchase and direct sale subclasses return closed.
	 */
	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}

	@Override
	protected void preProcess(ORDER order) {
		if (order instanceof Order<?, ?> o) {
			// The stored order value is the computed total including VAT.
			o.value = o.calcOrderValues().valueInclVat();
		}
		// a total reduction keeps its amount too, so the values add up to the order's value
		if (order instanceof Invoice invoice) {
			invoice.positions.forEach(p -> p.value = p.getDisplayValue());
		} else if (order instanceof Bill bill) {
			bill.positions.forEach(p -> p.value = p.getDisplayValue());
		}
		// A number is drawn only for a document without id whose number is null or the text UNSET,
		// by number type of its class; saved documents keep theirs.
		if (order.id == null && (order.number == null || order.number.equals("UNSET"))) {
			order.number = new NextNumberTransaction(Numbering.NumberType.valueOf(order.getClass())).execute();
		}
	}
	
	@Override
	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + ", " + $(dbo$.getStatusKey()) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}
	
	@Override
	protected void check(ORDER dbo) {
		if (getPreconditionStatus() != null) {
			// The status is read through the status key of the class, because each order type has
			// its own status enum.
			Object status = Keys.getProperty(dbo$.getStatusKey()).getValue(dbo);
			
			if (!getPreconditionStatus().contains(status)) {
				throw new RuntimeException("Unerlaubter Status " + status + " auf " + dbo.getClass().getSimpleName() + " mit id " + IdUtils.getId(dbo));
			}
		}
	}

}
