/*
 * Creates and edits purchases and keeps their intakes, the planned goods receipts, in line with
 * them. Before the editor opens, run makes sure an active supplier exists; if there is no supplier
 * at all, it opens a supplier editor first and then restarts with the saved supplier.
 * initializeObject presets a new purchase from settings, article and supplier, or for an existing
 * one loads its intakes and links their lines to the edited positions. PurchaseEditorTransaction
 * removes intake lines of deleted positions, adds lines or an intake for new stockable positions,
 * and saves every intake after the purchase.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.common.NextNumberTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.frontend.order.OrderEditor;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class PurchaseEditor extends OrderEditor<Purchase, PurchasePosition> {

	/**
	 * At most one of article and supplier is set, depending on the constructor.
	 */
	private final Article article;
	private final Person supplier;

	public PurchaseEditor(Article article) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
		this.supplier = null;
	}

	public PurchaseEditor(Person supplier) {
		super(Purchase.$, PurchasePosition.$);
		this.article = null;
		this.supplier = supplier;
	}

	public PurchaseEditor() {
		// the cast selects the constructor
		this((Article) null);
	}
	
	@Override
	public void run() {
		if (!assertArticleAvailable()) {
			return;
		}
		
		// Counts active suppliers first; inactive ones alone are reported but cannot be used.
		if (Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isSupplier, true))) == 0) {
			long countIncludingInactive = Backend.count(Person.class, By.field(Person.$.isSupplier, true));
			if (countIncludingInactive > 0) {
				Frontend.showMessage(Resources.getString("PurchaseEditor.noActiveSupplier"));
			} else {
				Frontend.showMessage(Resources.getString("PurchaseEditor.noSupplier"));
				Person newPerson = new Person();
				newPerson.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				newPerson.address.country = Settings.get().country;
				newPerson.isSupplier = true;
				newPerson.isCompany = true;
				// After the new supplier is saved, a fresh editor starts with it as the preset
				// supplier.
				new PersonEditor(newPerson, PersonForm.PersonFormType.NEW_SUPPLIER).run((Person saved) -> new PurchaseEditor(saved).run());
			}
			return;
		}

		super.run();
	}

	@Override
	protected String getResourceName() {
		// started on a purchase's page the editor edits that purchase
		return getSelectedOrder() != null ? "PurchaseEditor.edit" : super.getResourceName();
	}

	@Override
	protected Form<Purchase> createForm() {
		return new PurchaseForm(getObject().id == null, getObject().status);
	}

	@Override
	protected void initializeObject(Purchase purchase, boolean isNew) {
		super.initializeObject(purchase, isNew);
		
		if (isNew) {
			// startDraft and proposeDraft both give a draft, proposeOpen gives open, and any other
			// setting leaves the status null.
			purchase.status = switch (Settings.get().purchaseCreateStatus) {
				case startDraft -> Purchase.PurchaseStatus.draft;
				case proposeDraft -> Purchase.PurchaseStatus.draft;
				case proposeOpen -> Purchase.PurchaseStatus.open;
				default -> null;
			};
			
			// The article is set only when the new purchase has exactly one position.
			if (article != null && purchase.positions.size() == 1) {
				purchase.positions.get(0).setArticle(article, null);
			}

			// Called with null as well when no supplier was given.
			purchase.setPerson(supplier);
			if (supplier != null) {
				// as the form does when a supplier is chosen
				purchase.address = supplier.address.render();
				purchase.email = supplier.getEmail();
			}
		} else {
			// Clears the link lists first; the loop below fills them from the loaded intakes.
			purchase.positions.forEach(p -> p.intakePositions = new ArrayList<>());
			
			purchase.intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, purchase));
			for (Intake intake : purchase.intakes) {
				// The intakes point to the edited purchase and positions instead of their own read
				// copies, whose lazy lists would let the editor's validation run without end.
				intake.purchase = purchase;
				intake.positions = new ArrayList<>(intake.positions);
				for (IntakePosition intakePosition : intake.positions) {
					intakePosition.intake = intake;
					for (PurchasePosition purchasePosition : purchase.positions) {
						if (EqualsHelper.equalsById(intakePosition.purchasePosition, purchasePosition)) {
							intakePosition.purchasePosition = purchasePosition;
							purchasePosition.intakePositions.add(intakePosition);
						}
					}
				}
			}
		}
	}

	@Override
	protected void validateOrder(Purchase purchase, List<ValidationMessage> validationMessages) {
		super.validateOrder(purchase, validationMessages);
		validatePersonNotEmpty(purchase, validationMessages);
	}

	@Override
	protected Purchase save(Purchase purchase) {
		for (PurchasePosition purchasePosition : purchase.positions) {
			// A position with exactly one intake line passes its ordered quantity on to it.
			// Example: ordered 8 changed to 12 sets that line to 12, while a position split over
			// two lines keeps both.
			if (purchasePosition.intakePositions != null && purchasePosition.intakePositions.size() == 1) {
				purchasePosition.intakePositions.get(0).qty = purchasePosition.qty;
			}
		}

		return Backend.execute(new PurchaseEditorTransaction(purchase));
	}

	@Override
	protected void finished(Purchase purchase) {
		// a new purchase shows its page, an edited one goes back to the page it came from
		if (getSelectedOrder() == null) {
			Frontend.show(purchase.createPage(List.of()));
		} else {
			super.finished(purchase);
		}
	}

	public static class PurchaseEditorTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
	
		private static final long serialVersionUID = 1L;
		/**
		 * Intakes captured when the transaction is built, then changed in preProcess and saved in
		 * postProcess.
		 */
		private List<Intake> intakes;
	
		public PurchaseEditorTransaction(Purchase purchase) {
			super(purchase);
				
			intakes = purchase.intakes != null ? purchase.intakes : new ArrayList<>();

			// A non-draft purchase without intakes gets one from its stockable positions, if it
			// has any.
			if (intakes.isEmpty() && purchase.status != Purchase.PurchaseStatus.draft) {
				intakeFromPurchase(purchase).ifPresent(intakes::add);
			}
		}

		@Override
		protected void preProcess(Purchase purchase) {
			super.preProcess(purchase);

			// For a new purchase, any intake built in the constructor is used as is and saved in
			// postProcess.
			if (purchase.id != null) { // intake only refresh when existing purchase
				for (Intake intake : intakes) {
					intake.positions = new ArrayList<>(intake.positions);
					boolean changed = false;
					for (IntakePosition intakePosition : List.copyOf(intake.positions)) {
						// A line counts as deleted when no position of the purchase has the id of
						// its purchase position.
						boolean deleted = !purchase.positions.stream().anyMatch(purchasePosition -> EqualsHelper.equalsById(intakePosition.purchasePosition, purchasePosition));
						if (deleted) {
							changed |= intake.positions.remove(intakePosition);
						}
					}
					if (changed) {
						// saving the intake deletes its removed lines before the purchase deletes their positions
						new SaveOrderTransaction<>(intake).reload(false).execute();
					}
				}
				
				if (purchase.status != Purchase.PurchaseStatus.draft) {
					// New stockable positions go to the first intake that is not a part intake; if
					// there is none, a new intake is created. An intake made in the constructor (not
					// stored yet) already holds them.
					intakes.stream().filter(d -> !Boolean.TRUE.equals(d.partIntake)).findFirst().ifPresentOrElse(
							intake -> purchase.positions.stream()
									.filter(p -> p.id == null && isStockable(p) && intake.id != null).forEach(p -> intake.positions.add(IntakePosition.from(p))),
							() -> intakeFromPurchase(purchase).ifPresent(intakes::add));
				}
			}
		}

		@Override
		protected Purchase postProcess(Purchase purchase, Object id) {
			for (Intake intake : intakes) {
				// Each intake is saved without reload, including ones created in the constructor
				// or in preProcess.
				new SaveOrderTransaction<>(intake).reload(false).execute();
			}
			return purchase;
		}
		
		private static boolean isStockable(PurchasePosition purchasePosition) {
			if (purchasePosition.type == Position.PositionType.article && purchasePosition.article != null) {
				ArticleBase articleBase = ViewUtils.viewed(purchasePosition.article.articleBase);
				// Only viewed article bases of type article that are stockable count; text and
				// other position types never get intake lines.
				return articleBase.type == ArticleBase.ArticleType.article && articleBase.stockable();
			} else {
				return false;
			}
		}
	
		public static Optional<Intake> intakeFromPurchase(Purchase purchase) {
			Intake intake = Intake.fromPurchase(purchase);
			intake.date = purchase.date;
			intake.status = Intake.IntakeStatus.open;
			for (PurchasePosition purchasePosition : purchase.positions) {
				if (PurchaseEditorTransaction.isStockable(purchasePosition)) {
					IntakePosition intakePosition = IntakePosition.from(purchasePosition);
					intake.positions.add(intakePosition);
				}
			}
			// Purchases with no stockable position get no intake.
			return !intake.positions.isEmpty() ? Optional.of(intake) : Optional.empty();
		}
	}

}
