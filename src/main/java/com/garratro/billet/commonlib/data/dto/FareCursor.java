/*
 * ObjectBox cursor that writes a Fare into the store as one put spread over four native collect
 * calls. Values are grouped by the kinds each call accepts: strings first, then strings together
 * with longs, ints and doubles. A nullable property is given its property id only when its value
 * is non-null, and dates are stored as epoch milliseconds. FareCursorFactory lets ObjectBox create
 * this cursor for a transaction.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FareCursor extends Cursor<Fare> {

    private static final FareEntityInfo.FareIdGetter idGetter = FareEntityInfo.idGetter;

    public FareCursor(io.objectbox.Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FareEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(Fare entity) {
        return idGetter.getId(entity);
    }

    // Properties are written in several native calls; the last one completes the put and returns the id
    @Override
    public final long put(Fare entity) {
        // Property ids come from FareEntityInfo. A property id of 0 marks an unused slot, which is
        // how null strings are left out of the write.
        int valueOffset0 = entity.getName() != null ? FareEntityInfo.nameProperty.id : 0;
        int valueOffset1 = entity.getShortName() != null ? FareEntityInfo.shortNameProperty.id : 0;
        int valueOffset2 = entity.getDescription() != null ? FareEntityInfo.descriptionProperty.id : 0;
        int valueOffset3 = entity.getFeeRateCurrency() != null ? FareEntityInfo.feeRateCurrencyProperty.id : 0;
        // Flag 1 starts a new put. The middle calls pass flag 0, and only the last call, with flag
        // 2, passes the entity's id and finishes the put.
        collect400000(this.cursor, 0, 1,
                valueOffset0, valueOffset0 != 0 ? entity.getName() : null,
                valueOffset1, valueOffset1 != 0 ? entity.getShortName() : null,
                valueOffset2, valueOffset2 != 0 ? entity.getDescription() : null,
                valueOffset3, valueOffset3 != 0 ? entity.getFeeRateCurrency() : null);
        int valueOffset4 = entity.getPriceCurrency() != null ? FareEntityInfo.priceCurrencyProperty.id : 0;
        int valueOffset5 = entity.getPriceDisplay() != null ? FareEntityInfo.priceDisplayProperty.id : 0;
        int valueOffset6 = entity.getItemDisplay() != null ? FareEntityInfo.itemDisplayProperty.id : 0;
        int valueOffset7 = entity.getPeriodType() != null ? FareEntityInfo.periodTypeProperty.id : 0;
        collect400000(this.cursor, 0, 0,
                valueOffset4, valueOffset4 != 0 ? entity.getPriceCurrency() : null,
                valueOffset5, valueOffset5 != 0 ? entity.getPriceDisplay() : null,
                valueOffset6, valueOffset6 != 0 ? entity.getItemDisplay() : null,
                valueOffset7, valueOffset7 != 0 ? entity.getPeriodType() : null);
        int valueOffset8 = entity.getPeriodRuleIdName() != null ? FareEntityInfo.periodRuleIdNameProperty.id : 0;
        int valueOffset9 = entity.getFareType() != null ? FareEntityInfo.fareTypeProperty.id : 0;
        int valueOffset10 = entity.dateAmountValue != null ? FareEntityInfo.dateAmountValueProperty.id : 0;
        int valueOffset11 = entity.getStartDate() != null ? FareEntityInfo.startDateProperty.id : 0;
        // Slots follow the method's fixed order: three strings, one byte array (unused), three
        // longs, three ints, one float (unused) and one double; booleans are passed as 1 or 0.
        collect313311(this.cursor, 0, 0,
                valueOffset8, valueOffset8 != 0 ? entity.getPeriodRuleIdName() : null,
                valueOffset9, valueOffset9 != 0 ? entity.getFareType() : null,
                valueOffset10, valueOffset10 != 0 ? entity.dateAmountValue : null, 0, null,
                FareEntityInfo.prepaidUnitsProperty.id, entity.getPrepaidUnits(),
                FareEntityInfo.periodRuleIdProperty.id, entity.getPeriodRuleId(),
                valueOffset11, valueOffset11 != 0 ? entity.getStartDate().getTime() : 0,
                FareEntityInfo.sortFeeRateProperty.id, entity.getSortFeeRate(),
                FareEntityInfo.activeProperty.id, entity.isActive() ? 1 : 0,
                FareEntityInfo.currentPeriodProperty.id, entity.isCurrentPeriod() ? 1 : 0,
                0, 0,
                FareEntityInfo.feeRateProperty.id, entity.getFeeRate());
        int valueOffset12 = entity.getEndDate() != null ? FareEntityInfo.endDateProperty.id : 0;
        // This call passes the entity's id and completes the put; endDate and nextPeriod fill long
        // slots and price fills the double slot.
        long __ret = collect313311(this.cursor, entity.getId(), 2,
                0, null, 0, null, 0, null, 0, null,
                valueOffset12, valueOffset12 != 0 ? entity.getEndDate().getTime() : 0,
                FareEntityInfo.nextPeriodProperty.id, entity.isNextPeriod() ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                FareEntityInfo.priceProperty.id, entity.getPrice());
        // The returned id is written back, so a newly inserted Fare holds the id the store
        // assigned.
        entity.setId(__ret);
        return __ret;
    }

    static final class FareCursorFactory implements CursorFactory<Fare> {
        @Override
        public Cursor<Fare> createCursor(Transaction tx, long cursorPtr, BoxStore boxStoreForEntities) {
            return new FareCursor(tx, cursorPtr, boxStoreForEntities);
        }
    }
}
