/*
 * Describes the BankCard entity to ObjectBox through static metadata: one Property per stored
 * field, the id property used as primary key, a cursor factory and an id reader. Every overridden
 * method returns one of these static objects unchanged, so the same objects serve every caller.
 * Because the static fields initialize in textual order, their order matters.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class BankCardEntityInfo implements EntityInfo<BankCard> {

    /**
     * Declared before the property constants because each constant passes instance to its
     * constructor. Static fields initialize top to bottom, so if this line moved lower, those
     * constants would receive null.
     */
    public static final BankCardEntityInfo instance = new BankCardEntityInfo();
    /**
     * The first number is the position in allProperties and the second is the property id in the
     * model. The flag true marks this as the id property, and "id" is its database name.
     */
    public static final Property<BankCard> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * This property sits at position 1 but has property id 6. Positions follow the array order,
     * while ids must stay equal to the model's, so the two need not run in step.
     */
    public static final Property<BankCard> accountIdProperty = new Property<>(instance, 1, 6, Long.TYPE, "accountId");
    public static final Property<BankCard> expiryProperty = new Property<>(instance, 2, 2, String.class, "expiry");
    public static final Property<BankCard> panClearProperty = new Property<>(instance, 3, 3, String.class, "panClear");
    public static final Property<BankCard> panStarredProperty = new Property<>(instance, 4, 4, String.class, "panStarred");
    public static final Property<BankCard> nameProperty = new Property<>(instance, 5, 5, String.class, "name");
    public static final Property<BankCard> typeProperty = new Property<>(instance, 6, 7, String.class, "type");
    /**
     * Built after all seven constants, because an earlier placement would fill the array with
     * nulls.
     */
    public static final Property<BankCard>[] allProperties = new Property[]{
            idProperty,
            accountIdProperty,
            expiryProperty,
            panClearProperty,
            panStarredProperty,
            nameProperty,
            typeProperty
    };
    public static final Property<BankCard> primaryKeyProperty = idProperty;
    public static final Class<BankCard> entityClass = BankCard.class;
    public static final CursorFactory<BankCard> cursorFactory = new BankCardCursor.Factory();
    static final BankCardIdGetter idGetter = new BankCardIdGetter();

    @Override
    public String getEntityName() {
        return "BankCard";
    }

    @Override
    public CursorFactory<BankCard> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<BankCard> getIdGetter() {
        return idGetter;
    }

    @Override
    public String getDbName() {
        return "BankCard";
    }

    // Entity id in the ObjectBox model.
    @Override
    public int getEntityId() {
        return 18;
    }

    @Override
    public Property<BankCard>[] getAllProperties() {
        // Returns the shared static array rather than a copy, so a write into it changes what
        // every caller sees.
        return allProperties;
    }

    @Override
    public Class<BankCard> getEntityClass() {
        return entityClass;
    }

    static final class BankCardIdGetter implements IdGetter<BankCard> {
        BankCardIdGetter() {
        }

        @Override
        public long getId(BankCard entity) {
            // Reads the key through the entity's getter, so passing a null entity throws
            // NullPointerException.
            return entity.getId();
        }
    }

    @Override
    public Property<BankCard> getIdProperty() {
        return primaryKeyProperty;
    }
}
