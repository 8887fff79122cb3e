/*
 * Abstract base for orders, generic over the concrete order and position types, that keeps the
 * pricing settings (currency, rounding, VAT mode, tariff, VAT override) and turns the positions
 * into totals. calcOrderValues is the core: it links every position to this order, sums the
 * article positions, applies the reduction of a trailing total-modification position, rounds
 * according to whether prices include VAT, splits the VAT per rate and returns an OrderValues
 * record. getTotalLines and getVatText turn that record into display rows and text, and
 * OrderTotalLine exposes a position's fields to a form so edits write straight into that position.
 * Several getters first check Keys.isKeyObject so that, called on a key prototype, they return a
 * property key with its dependencies instead of a value.
 */
package lish.model.order;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import lish.LisheaneAuthentication;
import lish.frontend.order.Calculation;
import lish.frontend.order.OrderPage;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Tariff;
import lish.model.common.LisheaneConstants;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

/**
 * Basisklasse der Bestellungen
 */
public abstract class Order<O extends Order<O, P>, P extends Position<P, O>> extends OrderBase<O, P> implements OrderBase.OrderWithTexts, Rendering  {

	/**
	 * Twelve significant digits for the reduction-factor divisions in calcOrderValues; dividing
	 * with a MathContext keeps quotients such as 1/3 from throwing ArithmeticException.
	 */
	public static final MathContext MATH_CONTEXT = new MathContext(12);

	@NotEmpty
	public Boolean pricesInclVat = true;

	@NotEmpty
	@Comment("Betrag auf den gerundet wird")
	public Settings.CentRounding centRounding;

	@NotEmpty
	@Comment("Auf oder Abrunden")
	public Settings.Rounding rounding;

	@NotEmpty
	@Size(3)
	public String currency;

	public Tariff tariff;

	@Decimal(2)
	@Enabled("false")
    @NotEmpty(zeroAllowed = true)
	@Comment("Der berechnete Wert dieser Abrechnung. Basiert auf den Preisen, der MwSt, der Rabatte auf den Positionen und dem generellen Rabatt, gerundet")
	public BigDecimal value;
	
    @Decimal(value = 2, minDecimals = 1)
    @Comment("Normalerweise leer. Nur für seltene Übersteuerung des MwSt Satzes für alle Positionen. Wenn leer hat jede Position den eigenen MwSt Satz.")
	public BigDecimal vatPercent;

	public final OrderTexts orderTexts = new OrderTexts();
	
	@Size(32)
	public String yourReference;
	
	@Size(32)
	public String ourReference;
	
	@Comment("Wird aus bestehenden Positionen abgeleitet (Vat.guessVatYear) aber nicht in der DB persistiert")
	public transient Integer vatYear; 
	
	public transient Boolean hasMoreThanOneVat = false;
	
    @Enabled("send")
    public transient Selection<String> sendAddress;

    public boolean send() {
        return getOrderStatus() != OrderStatus.draft;
    }

    @Override
    public void init() {
        super.init();
        currency = Settings.get().currency;
        centRounding = Settings.get().centRounding;
        rounding = Settings.get().rounding;
        pricesInclVat = Settings.get().defaultVatType != VatType.excluded;
        vatYear = Year.now().getValue();
    }

	/**
	 * init runs first so the person's values override the Settings defaults; the currency is taken
	 * from the person only when non-empty, and a null person leaves all defaults.
	 */
	public void init(Person person) {
		init();
		if (person != null) {
		    setPerson(person);
			email = person.getEmail();
			if (!StringUtils.isEmpty(person.currency)) {
				currency = person.currency;
			}
		}
	}

	/**
	 * Takes over the pricing settings and references of another order; of the texts only the
	 * subject is copied, and value is not set here.
	 */
	public void from(Order<?, ?> from) {
		super.from(from);
		this.currency = from.currency;
		this.pricesInclVat = from.pricesInclVat;
		this.rounding = from.rounding; 
		this.centRounding = from.centRounding;
		this.tariff = from.tariff;
		this.vatPercent = from.vatPercent;
		this.vatYear = from.vatYear;
		this.orderTexts.subject = from.orderTexts.subject;
		this.yourReference = from.yourReference;
		this.ourReference = from.ourReference;
	}
	
	@Override
	public OrderTexts getOrderTexts() {
		return orderTexts;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new OrderPdfAction(null));
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
        super.getDetailActions(actions);

		// Deletion is offered only for drafts, and never for a Bill.
		if (getOrderStatus() == OrderStatus.draft && !(this instanceof Bill)) {
			actions.add(new OrderDeleteAction());
		}
	}

	@Override
	public CharSequence render() {
		return number;
	}

    public CharSequence renderDescription() {
        return number + " - " + DateUtils.format(date);
    }

	@Override
	public OrderPage<O, P> createPage(List<OrderView> allOrders) {
		return new OrderPage<>(this, allOrders);
	}
	
	public String getCurrencyText() {
		// On the key prototype this returns the key of the computed property, declaring currency,
		// tariff and pricesInclVat as the fields it is derived from.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "currencyText", currency, tariff, pricesInclVat);
		}
		
		// Example: no tariff, currency CHF, prices exclusive, vatYear equal to the current year
		// gives "Alle Preise in CHF, exkl. MwSt".
		String text;
		if (tariff == null) {
			text = "Alle Preise in " + currency;
		} else {
			text = "Tarif: " + tariff.name + ", Preise in " + currency;
		}
		
		if (pricesInclVat()) {
			text += ", inkl. MwSt";
		} else {
			text += ", exkl. MwSt";
		}
		
		if (vatYear != null && vatYear != Year.now().getValue()) {
			text += " [" + vatYear + "]";
		}
		return text;
	}
	
	/**
	 * True only for a Sale that has a delivery and whose delivery is closed.
	 */
	public boolean isStockQtyRequired() {
		return this instanceof Sale
						&& (((Sale) this).delivery != null && ((Sale) this).delivery.status == Delivery.DeliveryStatus.closed);
	}
	
	/**
	 * A null Vat counts as zero percent, so positions without a VAT add no tax.
	 */
	public BigDecimal getVatPercent(Vat vat) {
		return vat != null ? vat.getVatPercent(vatYear) : BigDecimal.ZERO;
	}
	
	public BigDecimal getDefaultVatPercent() {
		Vat defaultVat = Settings.get().defaultVat;
		return defaultVat != null ? defaultVat.getVatPercent(vatYear) : BigDecimal.ZERO;
	}
	
	/**
	 * An order-wide vatPercent means one rate for all positions, so the answer is false; positions
	 * with a null rate are ignored, and compareTo makes 8.1 and 8.10 equal. Example: rates 8.1,
	 * null, 2.6 give true.
	 */
	public boolean calcHasMoreThanOneVat() {
		if (vatPercent != null) return false;
		
		BigDecimal vatPercent = null;
		for (P p : positions) {
			if (p.vatPercent != null) {
				if (vatPercent == null) {
					vatPercent = p.vatPercent;
				} else if (vatPercent.compareTo(p.vatPercent) != 0) {
					return true;
				}
			}
		}

		return false;
	}
	
	public Selection<String> sendAddress(PersonView person) {
        // The postal option is always the first entry and the preselected one; each
        // comma-separated entry of the person's email field is added after it, stripped of blanks.
        // A null person yields an empty selection.
        String selectedValue = "Postversand (PDF drucken)";
        if (person != null) {
            List<String> addresses = new ArrayList<>();
            addresses.add(selectedValue);
            if (!StringUtils.isEmpty(person.email)) {
                String[] emails = person.email.split(",");
                for (String email : emails) {
                    addresses.add(email.strip());
                }
            }
            return new Selection<>(selectedValue, addresses);
        } else {
            return new Selection<String>();
        }
	}
	
	public boolean pricesInclVat() {
		// Unboxes the field, so a null pricesInclVat would throw; the field starts as true and is
		// marked @NotEmpty.
		return pricesInclVat.booleanValue();
	}
	
	public BigDecimal sumPositionValues() {
		// Only article and returned-article positions count, null values are skipped, and no
		// matching position gives zero.
		return positions.stream().filter(p -> p.type == Position.PositionType.article || p.type == Position.PositionType.articleReturned).map(p -> p.calculateValue()).filter(p -> p != null).reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	public final String getVatText(OrderValues orderValues) {
		// Entries follow the map's insertion order, that is the order in which each rate first
		// appears among the positions; a null amount is shown as 0.00. Example: two rates give
		// "rate1% : amount1, rate2% : amount2".
		StringBuilder s = new StringBuilder();
		boolean first = true;
		for (Map.Entry<BigDecimal, BigDecimal> entry : orderValues.vatByPercent.entrySet()) {
			if (!first) {
				s.append(", ");
			} else {
				first = false;
			}
			s.append(LisheaneConstants.vatFormat(entry.getKey()));
			s.append("% : ");
			s.append(entry.getValue() != null ? LisheaneConstants.moneyFormat(entry.getValue()) : "0.00");
		}
		return s.toString();
	}
	
	/**
	 * Yields at most one modification line, for the position found by getTotalReductionPosition.
	 */
	public final List<OrderTotalLine> getReductionLines() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionLines", positions);
		}
		List<OrderTotalLine> reductionLines = new ArrayList<>();
		
		Position<?, ?> modificationPosition = getTotalReductionPosition();
		if (modificationPosition != null) {
			OrderTotalLine modificationLine = new OrderTotalLine();
			modificationLine.type = OrderTotalLine.OrderTotalLineType.modification;
			modificationLine.position = modificationPosition;
			reductionLines.add(modificationLine);
		}
		
		return reductionLines;
	}
	
	/**
	 * Exclusive prices give a net total line, one vatPosition line per rate and a gross total
	 * line; inclusive prices give a single gross line carrying the VAT text. The rounding amount,
	 * and an invoice's discount text, go on the last line.
	 */
	public final List<OrderTotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "totalLines", positions);
		}
		
		OrderValues values = calcOrderValues();
		List<OrderTotalLine> totalLines = new ArrayList<>();
		
		OrderTotalLine totalInclVatLine = new OrderTotalLine();
		if (!pricesInclVat) {
			OrderTotalLine totalExclVatLine = new OrderTotalLine();
			totalExclVatLine.type = OrderTotalLine.OrderTotalLineType.totalExclVat;
			totalExclVatLine.totalExclVat = values.valueExclVat;
			totalLines.add(totalExclVatLine);
			
			for (Map.Entry<BigDecimal, BigDecimal> entry : values.vatByPercent.entrySet()) {
				OrderTotalLine totalLine = new OrderTotalLine();
				totalLine.type = OrderTotalLine.OrderTotalLineType.vatPosition;
				totalLine.vatText = LisheaneConstants.vatFormat(entry.getKey()) + "%";
				totalLine.value = entry.getValue();
				totalLines.add(totalLine);
			}
				
			totalInclVatLine.type = OrderTotalLine.OrderTotalLineType.totalInclVat;
		} else {
			totalInclVatLine.type = OrderTotalLine.OrderTotalLineType.totalInclVatWithVatText;
			totalInclVatLine.vatText = getVatText(values);
		}
		totalInclVatLine.rounding = values.roundingValue;
		totalInclVatLine.totalInclVat = values.valueInclVat;
		if (this instanceof Invoice && ((Invoice) this).discount != null) {
			totalInclVatLine.discountText = ((Invoice) this).discount.text;
		}
		totalLines.add(totalInclVatLine);
		
		return totalLines;
	}
	
	/**
	 * The lines are rebuilt from the positions on every get, so nothing set here is kept; edits
	 * reach the positions through the OrderTotalLine setters.
	 */
	public void setTotalLines(List<OrderTotalLine> totalLines) {
		// nothing to do
	}
	
    /**
     * Only the last position is checked; a total modification elsewhere in the list is not found
     * here.
     */
    public P getTotalReductionPosition() {
    	if (positions.isEmpty()) {
    		return null;
    	} else {
    		P lastPosition = positions.get(positions.size()-1);
    		if (lastPosition.type.isTotalModification()) {
    			return lastPosition;
    		} else {
    			return null;
    		}
    	}
    }

    public OrderValues calcOrderValues() {
    	// Each position is pointed at this order before any value is computed from it.
    	positions.forEach(p -> p.setOrder(this));

		BigDecimal sum = sumPositionValues();
		
    	// A zero sum returns at once with factor one, which also keeps the division below from
    	// dividing by zero.
    	if (sum.signum() == 0) {
    		return new OrderValues(sum, new LinkedHashMap<>(), BigDecimal.ZERO, sum, BigDecimal.ZERO, BigDecimal.ONE);
    	}
    	
		BigDecimal reducedSum = sum;
		P modificationPosition = getTotalReductionPosition();
		if (modificationPosition != null && modificationPosition.type != null) {
			reducedSum = modificationPosition.calcReducedSum(sum);
		}
		
		// Example: sum 200.00 reduced to 180.00 gives a factor of 0.9, applied later to every VAT
		// amount.
		BigDecimal reductionFactor = reducedSum.divide(sum, MATH_CONTEXT);

    	// The gross total is rounded here, then the factor is rescaled by rounded/unrounded gross
    	// so the VAT per rate reflects that rounding; the rounding value is whatever remains of
    	// the rounded gross after VAT and net. Example: a gross of 108.12 rounded to 108.10 scales
    	// the factor by 108.10/108.12.
    	if (!pricesInclVat()) { // Preise exkl. MwSt
    		// Das Total inkl. MwSt wird gerundet.
    		LinkedHashMap<BigDecimal, BigDecimal> vatByPercent = collectVatByPercent(reductionFactor);

			BigDecimal totalVat = vatByPercent.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    		BigDecimal sumInclVat = reducedSum.add(totalVat);
    		BigDecimal sumInclVatRounded = Calculation.rounding(sumInclVat, centRounding, rounding);
    		
			// new vat values; a total reduced to zero keeps its factor of zero
    		if (sumInclVat.signum() != 0) {
    			reductionFactor = reductionFactor.multiply(sumInclVatRounded, MATH_CONTEXT).divide(sumInclVat, MATH_CONTEXT);
    		}
    		vatByPercent = collectVatByPercent(reductionFactor);
			totalVat = vatByPercent.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    		// Receives the final factor, after rounding; empty in this class.
    		updatePositionValues(reductionFactor);
    		
    		return new OrderValues(reducedSum, vatByPercent,
    								totalVat, sumInclVatRounded, sumInclVatRounded.subtract(totalVat).subtract(reducedSum), reductionFactor);
    	} else { // Preise inkl. MwSt
			// Das Total wird erst gerundet und dann aufgesplittet.
    		
			BigDecimal sumReducedRounded = Calculation.rounding(reducedSum, centRounding, rounding);
			// The reduced sum is rounded first and the factor recomputed from it. Example: sum
			// 100.00 reduced to 89.97 and rounded to 89.95 gives factor 0.8995 and a rounding
			// value of -0.02, while the net is the rounded total minus the VAT.
			reductionFactor = sumReducedRounded.divide(sum, MATH_CONTEXT);
			LinkedHashMap<BigDecimal, BigDecimal> vatByPercent = collectVatByPercent(reductionFactor);
			BigDecimal totalVat = vatByPercent.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal valueExclVat = Calculation.subtract(sumReducedRounded, totalVat);
    		
			updatePositionValues(reductionFactor);
    		return new OrderValues(valueExclVat, vatByPercent,
    								totalVat, sumReducedRounded, sumReducedRounded.subtract(reducedSum).setScale(2, RoundingMode.HALF_UP), reductionFactor);
    			}
    }
    
    protected void updatePositionValues(BigDecimal reductionFactor) {
    }

    /**
     * Groups the values of article and returned-article positions by each position's VAT percent,
     * keeping first-seen order; BigDecimal keys compare with equals, so 8.1 and 8.10 form separate
     * entries. A non-null filter drops positions it rejects.
     */
    private LinkedHashMap<BigDecimal, BigDecimal> collectValueByVatPercent(Predicate<P> filter) {
    	LinkedHashMap<BigDecimal, BigDecimal> result = new LinkedHashMap<>();

		for (int i = 0; i < positions.size(); i++) {
			P p = positions.get(i);
			if (p.type == Position.PositionType.article || p.type == Position.PositionType.articleReturned) {
				if (filter != null && !filter.test(p)) {
					continue;
				}
				BigDecimal value = p.calculateValue();
				if (value != null) {
					BigDecimal vatPercent = p.getVatPercent();
					if (result.containsKey(vatPercent)) {
						result.put(vatPercent, result.get(vatPercent).add(value));
					} else {
						result.put(vatPercent, value);
					}
				}
			}
		}
		
		return result;
    }
    
    /**
     * Replaces each grouped value with its VAT: extracted from the value when prices are
     * inclusive, added on top when exclusive, then scaled by the factor and rounded half-up to
     * cents. Writing to existing keys during iteration does not change the map's structure.
     */
    private LinkedHashMap<BigDecimal, BigDecimal> collectVatByPercent(BigDecimal reductionFactor) {
    	LinkedHashMap<BigDecimal, BigDecimal> result = collectValueByVatPercent(null);
    	
		for (Map.Entry<BigDecimal, BigDecimal> entry : result.entrySet()) {
			BigDecimal vatPercent = entry.getKey();
			BigDecimal value = entry.getValue();
			
			BigDecimal vatValue = pricesInclVat ? Calculation.calcIncludedVat(value, vatPercent) : Calculation.calcAdditionalVat(value, vatPercent);
			result.put(entry.getKey(), vatValue.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP));
		}
		
		return result;
    }

    /**
     * Converts the filtered positions' values per rate to the other VAT basis (net when prices are
     * inclusive, gross when exclusive), scales each by the whole order's reduction factor and
     * rounds it to cents before summing. calcOrderValues is run in full, including
     * updatePositionValues.
     */
    public BigDecimal calcValue(Predicate<P> filter) {
		LinkedHashMap<BigDecimal, BigDecimal> result = collectValueByVatPercent(filter);
		OrderValues orderValues = calcOrderValues();
		
		BigDecimal valueSum = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, BigDecimal> entry : result.entrySet()) {
			BigDecimal displayValue = entry.getValue();
			BigDecimal vatPercent = entry.getKey();

			BigDecimal value = pricesInclVat ? Calculation.calcPriceExcl(displayValue, vatPercent) : Calculation.calcPriceIncl(displayValue, vatPercent);
			value = value.multiply(orderValues.reductionFactor).setScale(2, RoundingMode.HALF_UP);
			valueSum = valueSum.add(value);
		}

		return valueSum;
	}

	@Override
	public Criteria visible() {
		User user = LisheaneAuthentication.getUser();
		Criteria criteria = By.field(getKeys().department, user.departments.get(0));
		for (int i=1; i<user.departments.size(); i++) {
			criteria = criteria.or(By.field(getKeys().department, user.departments.get(i)));
		}
		return criteria;
	}

	/**
	 * A position whose successor has posInGroup zero closes its group, and the last position
	 * always does. A position not in the list gives index -1, so the first position decides.
	 */
	public boolean lastInGroup(P position) {
		int index = positions.indexOf(position);

		if (index < positions.size() - 1) {
			return positions.get(index + 1).posInGroup == 0;
		} else {
			return true;
		}
	}
	
	public void sortPositions() {
		// A single negative pos anywhere skips sorting altogether.
		if (! positions.stream().anyMatch(p -> p.pos != null && p.pos < 0)) {
			Collections.sort(positions);
		}
	}

	public List<P> getPositionsWithoutTotal() {
		// Drops every total-modification position, not only the trailing one; the stream's toList
		// gives an unmodifiable list.
		return positions.stream().filter(p -> !p.type.isTotalModification()).toList();
	}
	
	/**
	 * Result of calcOrderValues: roundingValue is the amount added by rounding, reductionFactor
	 * the ratio of the rounded reduced total to the plain sum. The compact constructor rejects any
	 * null component.
	 */
	public record OrderValues(BigDecimal valueExclVat, LinkedHashMap<BigDecimal, BigDecimal> vatByPercent,
			BigDecimal vat, BigDecimal valueInclVat, BigDecimal roundingValue, BigDecimal reductionFactor) {
		public OrderValues {
			Objects.requireNonNull(valueExclVat);
			Objects.requireNonNull(vatByPercent);
			Objects.requireNonNull(vat);
			Objects.requireNonNull(valueInclVat);
			Objects.requireNonNull(roundingValue);
			Objects.requireNonNull(reductionFactor);
		}
	}
	
	/**
	 * One row of the totals area; the position-backed getters and setters read and write the
	 * wrapped position directly, and they throw when no position is set, which is the case for
	 * every line getTotalLines builds.
	 */
	public static class OrderTotalLine {

		public static enum OrderTotalLineType {
			modification, totalExclVat, totalInclVat, totalInclVatWithVatText, vatPosition
		}

		/**
		 * Key prototype; the getters below return property keys instead of values when called on
		 * it.
		 */
		public static final OrderTotalLine $ = Keys.of(OrderTotalLine.class);
		
		public OrderTotalLineType type;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalExclVat;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalInclVat;
		@Size(255)
		@Enabled("false")
		public String vatText;
		public Vat vat;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal value;
		@Decimal(2)
		@Enabled("false")
		public BigDecimal rounding;
		
		private Position<?, ?> position;
		public String discountText;
		
		public Position<?, ?> getPosition() {
			return position;
		}
		
		public Position.PositionType getPositionType() {
			return position.type;
		}
		
		@Size(1023)
		public String getPositionText() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionText");
			}
			return position.text;
		}

		public void setPositionText(String text) {
			position.text = text;
		}
		
		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal getPositionQty() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionQty");
			}
			return position.qty;
		}
		
		public void setPositionQty(BigDecimal qty) {
			position.qty = qty;
		}
		
		@Size(3)
		@Decimal(value = 1, minDecimals = 0)
		public BigDecimal getPositionReductionPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionReductionPercent");
			}
			return position.reduction;
		}
		
		public void setPositionReductionPercent(BigDecimal reduction) {
			position.reduction = reduction;
		}

		@Decimal(2)
		public BigDecimal getPositionPrice() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionPrice");
			}
			return position.price;
		}
		
		public void setPositionPrice(BigDecimal price) {
			position.price = price;
		}
		
		@Decimal(2)
		public BigDecimal getPositionDisplayValue() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionDisplayValue");
			}
			return position.getDisplayValue();
		}

		public void setPositionDisplayValue(BigDecimal value) {
			// computed from the position: a value set by a form updater is not kept
		}
	}
	
}
