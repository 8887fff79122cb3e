/*
 * Lets a user book the goods received for a purchase. The selected open intake is cloned, and its
 * lines appear in a table where charged articles can be split into several rows, each with its own
 * charge and quantity. The user also picks a target stock and a closing action. createObject
 * prepares the clone and sets intakeHasCharges, which the row factory reads later, so the object
 * has to exist before any row is built. Row actions change getObject().positions and push the list
 * back through updatePositions. On save, the closing action decides between
 * ProcessIntakeTransaction for the whole intake and CreatePartIntakeTransaction, which splits off
 * a part intake.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.order.UpdatePurchaseIntakeStatusTransaction;
import lish.backend.stock.ProcessIntakeTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderBaseForm;
import lish.frontend.order.PositionFormElement;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ProcessIntakeEditor extends AbstractOrderEditor<Intake, IntakePosition> {

	/**
	 * Set in createObject when any line has a charged article. The row factory uses it to add a
	 * charge column to every row and to narrow the text column.
	 */
	protected boolean intakeHasCharges = false;
	private TableFormElement<IntakePosition> positionsFormElement;
	/**
	 * Filled lazily by getIntakeStocks, so createObject and the form share one list of active
	 * stock and intake stocks.
	 */
	private List<Stock.StockRef> intakeStocks;

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ProcessIntakeEditor.title"), getObject().number);
	}

	@Override
	public boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// The editor is offered only for intakes that are open, avi or processing.
		return status == OrderStatus.open || status == OrderStatus.avi || status == OrderStatus.processing;
	}

	@Override
	protected Intake createObject() {
		// Works on a clone of the selected intake, so rows added or deleted in the editor do not
		// touch the selected order. AddIntakeLineAction still reads the read quantities from that
		// order.
		Intake intake = CloneHelper.clone(getSelectedOrder());
		intake.status = Intake.IntakeStatus.closed;
		
		for (IntakePosition position : intake.positions) {
			// Each charged line starts with an empty charge for the unpacked article, to be filled
			// in the row's charge field.
			if (position.purchasePosition.article.articleBase.hasCharges()) {
				position.articleCharge = new ArticleCharge();
				position.articleCharge.article = position.purchasePosition.article.getUnpackedArticle();
				intakeHasCharges = true;
			}
			Position.PositionArticle positionArticle = position.purchasePosition.article;
			if (positionArticle.getArticle().articleBase.stockable()) {
				// Only stockable articles with serial numbers handled in stock get an empty list;
				// addSerialNumberFormElement then sizes it to the quantity.
				if (positionArticle.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock) {
					position.serialNumbers = new ArrayList<>();
				}
			}
		}
		List<Stock.StockRef> stocks = getIntakeStocks();
		// With exactly one candidate stock it is preselected; with none or several the user must
		// choose, and validate rejects an empty choice.
		if (stocks.size() == 1) {
			intake.toStock = stocks.get(0);
		}
		return intake;
	}

	@Override
	protected Form<Intake> createForm() {
		return new ProcessIntakeForm();
	}

	private class ProcessIntakeForm extends OrderBaseForm<Intake, IntakePosition> {

		public ProcessIntakeForm() {
			super(Intake.$, true);
		}

		@Override
		public void buildGroupBaseEditable() {
			FormElementList b = new FormElementList();

			b.add(readonly($.purchase.supplier), 4);
			b.add(readonly($.purchase.yourReference), 2);
			b.add("", 2);
			// The department is shown only when the user has more than one; otherwise a blank cell
			// keeps the columns aligned.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(readonly($.department));
			} else {
				b.add("");
			}
			b.add(""); 
			b.add(readonly($.purchase.date));
			b.add($.date);

			line(b.toArray());
			
			b = new FormElementList();
			List<Stock.StockRef> stocks = getIntakeStocks();
			// With a single stock the combo offers no empty entry, matching the value preselected
			// in createObject.
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<Stock.StockRef>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
			b.add(stockFormElement, "", $.note);

			line(b.toArray());
		}

		@Override
		protected void buildGroupSubject() {
		}

		@Override
		protected void buildGroupPositions() {
			super.buildGroupPositions();
			positionsFormElement = new TableFormElement<>($.positions, new IntakePositionFormFactory(), true);
			line(positionsFormElement); 
		}

		@Override
		protected void buildTotals() {
			group("closing");
			// The closing action is mandatory, and validate checks it again.
			line("", "", notEmpty(createClosingActionFormElement()));
		}

	}

	private List<Stock.StockRef> getIntakeStocks() {
		// Fetched at most once per editor instance.
		if (intakeStocks == null) {
			intakeStocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		}
		return intakeStocks;
	}

	protected Object createClosingActionFormElement() {
		// stayOpen is not offered for intakes
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		// Without this entry, save would throw for stayOpen.
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		return new ComboBoxFormElement<>(Intake.$.closingAction, closingActions);
	}
	
	@Override
	protected void validate(Intake intake, List<ValidationMessage> validationMessages) {
		super.validate(intake, validationMessages);
		// toStock is required because CreatePartIntakeTransaction books every line into it.
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.toStock);
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.closingAction);
	}

	@Override
	protected Intake save(Intake intake) {
		intake = intake.postProcess();
		// Any value other than close or closeAsPart reaches the exception below; the combo does
		// not offer one.
		if (intake.closingAction == Delivery.ClosingAction.close) {
			return Backend.execute(new ProcessIntakeTransaction(intake));
		} else if (intake.closingAction == Delivery.ClosingAction.closeAsPart) {
			return Backend.execute(new CreatePartIntakeTransaction(intake));
		} else {
			// stayOpen is not available as a option!
			throw new IllegalArgumentException(""+intake.closingAction);
		}
	}

	protected void updatePositions(List<IntakePosition> positions) {
		// Row forms depend on the row index and on first/last flags, so the cache is dropped
		// before the changed list is set.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	protected class IntakePositionFormFactory implements TableFormElement.TableRowFormFactory<IntakePosition> {

		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			// first and last mark the row's place among the adjacent rows of the same purchase
			// position. A row that is both first and last is alone in its group.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.purchasePosition);
			// True when the purchase position has been split into more than one row, so one row
			// can be deleted without losing the position.
			boolean oneOfMany = !first || !last;
			Form<IntakePosition> form = new Form<>(editable, 9, 11);
			// Only the first row shows column captions, unless a serial number line turns them
			// back on.
			form.setIgnoreCaption(row > 0);
			FormElementList list = new FormElementList();

			Object textFormElement = "";

			boolean hasCharges = rowPosition.purchasePosition.article.articleBase.hasCharges();
			// In edit mode only charged articles get split and delete actions. Other lines show
			// their position text in a disabled field.
			if (editable) {
				ActionGroup actionGroup = new ActionGroup("");
				if (hasCharges) {
					if (oneOfMany) {
						actionGroup.add(new DeletePositionAction(rowPosition));
					}
					actionGroup.add(new AddIntakeLineAction(rowPosition));
					list.add(new PositionFormElement(IntakePosition.$.purchasePosition, first, actionGroup));
				} else {
					StringFormElement formElement = new StringFormElement(IntakePosition.$.purchasePosition.getPositionText(), 1);
					formElement.setEnabled(false);
					list.add(formElement);
				}
			} else {
				list.add(IntakePosition.$.purchasePosition.getPositionText());
			}
			// Number and text appear only on the first row of a group, so the split rows below it
			// read as one position.
			if (first) {
				list.add(new TextFormElement(IntakePosition.$.purchasePosition.number, 1));
				textFormElement = new TextFormElement(IntakePosition.$.purchasePosition.text, 1);
			} else {
				list.add("", 1);
			}
			// One column of the text goes to the charge column when the intake has charges,
			// keeping the row width the same.
			list.add(textFormElement, intakeHasCharges ? 4 : 5);
			list.add(first ? IntakePosition.$.getPurchaseQtyUnit() : "");
			if (intakeHasCharges) {
				// Charged articles get an editable charge. Uncharged ones show the charge as text,
				// so the column stays aligned.
				if (hasCharges) {
					list.add(IntakePosition.$.articleCharge.charge);
				} else {
					list.add(new TextFormElement(IntakePosition.$.articleCharge.charge));
				}
			}
			list.add(IntakePosition.$.qty);

			form.line(list.toArray());
			
			addSerialNumberFormElement(form, rowPosition);

			return form;
		}

		public class DeletePositionAction extends Action {
			private final IntakePosition position;

			public DeletePositionAction(IntakePosition position) {
				this.position = position;
			}

			@Override
			public void run() {
				List<IntakePosition> positions = getObject().positions;
				// Removes this exact row from the edited list. The DeletePositionAction is offered
				// only when its group has more than one row.
				positions.remove(position);
				updatePositions(positions);
			}
		}

		protected class AddIntakeLineAction extends Action {
			private final IntakePosition sourcePosition;

			public AddIntakeLineAction(IntakePosition sourcePosition) {
				this.sourcePosition = Objects.requireNonNull(sourcePosition);
			}

			@Override
			public void run() {
				List<IntakePosition> positions = getObject().positions;			
				IntakePosition intakePosition = new IntakePosition();
				intakePosition.intake = sourcePosition.intake;
				intakePosition.purchasePosition = sourcePosition.purchasePosition;
				intakePosition.text = sourcePosition.text;
				// The rows of a purchase position share the quantity of its intake line as read.
				Intake selected = getSelectedOrder();
				// Falls back to the source row's quantity when the read intake has no line for
				// this purchase position.
				intakePosition.qty = selected.positions.stream().filter(p -> EqualsHelper.equalsById(p.purchasePosition, sourcePosition.purchasePosition)).findFirst().orElse(sourcePosition).qty;
				intakePosition.articleCharge = new ArticleCharge();
				intakePosition.articleCharge.article = intakePosition.purchasePosition.article.getUnpackedArticle();
				
				// subtract all previous values
				for (int i = positions.indexOf(sourcePosition); i >= 0; i--) {
					// The walk goes up from the source row and stops at the first row of another
					// purchase position. Example: the line is read with 10 and the group has rows
					// 4 then 3; adding from the 3 row gives 10-3-4=3, while adding from the 4 row
					// gives 6.
					if (positions.get(i).purchasePosition != sourcePosition.purchasePosition) {
						break;
					}
					intakePosition.qty = Calculation.subtract(intakePosition.qty, positions.get(i).qty);
				}
				// The new row goes directly below the source row, so the group's rows stay next to
				// each other.
				positions.add(positions.indexOf(sourcePosition) + 1, intakePosition);
				updatePositions(positions);
			}
		}
	}

	protected void addSerialNumberFormElement(Form<IntakePosition> form, IntakePosition rowPosition) {
		// Rows without a purchase position or article get no serial number line.
		if (rowPosition.purchasePosition != null && rowPosition.purchasePosition.article != null) {
			if (rowPosition.purchasePosition.article.articleBase.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
				// The serial number line needs its caption even on rows after the first.
				form.setIgnoreCaption(false);
				ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(rowPosition, IntakePosition.$.serialNumbers);
				// The serial number element fills the four middle cells of the line.
				form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
				// Brings the list to the current quantity once; the dependency below repeats this
				// on every quantity change.
				rowPosition.serialNumbers = rowPosition.updateSerialNumberList(rowPosition.qty);
				form.addDependency(IntakePosition.$.qty, (qty, position) -> position.updateSerialNumberList(qty), IntakePosition.$.serialNumbers);
			}
		}
	}

	public record CreatePartIntakeTransaction(Intake intake) implements Transaction<Intake> {
	
		private static final long serialVersionUID = 1L;

		@Override
		public Intake execute() {
			// The part intake is a new copy with no id and a fresh intake number, stored beside
			// the original intake.
			Intake partIntake = CloneHelper.clone(intake);
			partIntake.id = null;
			partIntake.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.intake), true);
			partIntake.partIntake = true;
			partIntake.status = Intake.IntakeStatus.closed;
			
			// Rows with zero quantity are not part of the part intake and leave the original lines
			// unchanged.
			partIntake.positions.removeIf(p -> p.qty.signum() == 0);

			IntakePosition originalPosition = null;
			for(IntakePosition intakePosition : partIntake.positions) {
				// A row without an id was added in the editor as a split; its quantity is deducted
				// from the intake's line of the same purchase position, also when the row read for
				// that line had no quantity and was dropped. Example: original line 10, part rows 3
				// and 2 (split), original line ends with 5.
				if (intakePosition.id != null) {
					originalPosition = read(IntakePosition.class, intakePosition.id);
				} else {
					// The first line of the original intake for the same purchase position takes
					// the deduction.
					originalPosition = find(IntakePosition.class, By.field(IntakePosition.$.intake, intake).and(By.field(IntakePosition.$.purchasePosition, intakePosition.purchasePosition))).get(0);
				}
				originalPosition.qty = originalPosition.qty.subtract(intakePosition.qty);
				repository().update(originalPosition);
				// The row's id is cleared after its deduction, so saving the part intake inserts
				// new lines instead of updating the original ones.
				intakePosition.id = null;
			}
			
			partIntake = new SaveOrderTransaction<>(partIntake).execute();

			for (IntakePosition intakePosition : partIntake.positions) {
				// Stock is booked per line into the chosen stock only after the part intake is
				// saved, using the saved positions.
				StockTrxTransaction stockTrxTransaction = intakePosition.createStockTrxTransaction(partIntake.toStock);
				stockTrxTransaction.execute();
			}

			// force recalculate purchase intake status
			intake.purchase = new UpdatePurchaseIntakeStatusTransaction(intake.purchase).execute();
			
			// The original intake stays open with its reduced quantities.
			return partIntake;
		}
	}

}
