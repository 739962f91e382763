/*
 * Describes the Account entity to the ObjectBox store: its names, Java class, cursor factory, id
 * getter and one Property per stored field. The store reads this metadata through the EntityInfo
 * methods, and each of them returns one of the static fields. Queries use the public Property
 * constants directly. Java initializes static fields from top to bottom, so INSTANCE has to be
 * created before the Property constants that pass it as their owner.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for Account.
public final class AccountInfo implements EntityInfo<Account> {
  public static final Class<Account> entityClass = Account.class;

  public static final CursorFactory<Account> cursorFactory = new AccountCursor.Factory();

  static final AccountIdGetter idGetter = new AccountIdGetter();

  public final static AccountInfo INSTANCE = new AccountInfo();

  /**
   * The arguments are owner, ordinal, model property id, Java type, field name, the id flag and
   * stored name. For id the ordinal is 0 and the property id is 1, and the id flag marks it as the
   * key that the id getter below reads.
   */
  public static final Property<Account> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<Account> nameProperty = new Property<>(INSTANCE, 1, 2, String.class, "name");

  public static final Property<Account> validProperty = new Property<>(INSTANCE, 2, 3, boolean.class, "valid");

  public static final Property<Account> currentProperty = new Property<>(INSTANCE, 3, 4, boolean.class, "current");

  public static final Property<Account> balanceProperty = new Property<>(INSTANCE, 4, 5, double.class, "balance");

  public static final Property<Account> currencyProperty = new Property<>(INSTANCE, 5, 6, String.class, "currency");

  /**
   * Each property's ordinal is its index here, so the entries must stay in ordinal order, 0
   * through 5.
   */
  @SuppressWarnings("unchecked")
  public static final Property<Account>[] allProperties = new Property[] {
      idProperty,
      nameProperty,
      validProperty,
      currentProperty,
      balanceProperty,
      currencyProperty
  };

  public static final Property<Account> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "Account";
  }

  @Override
  public Class<Account> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "Account";
  }

  @Override
  public CursorFactory<Account> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<Account> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<Account>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 2;
  }

  static final class AccountIdGetter implements io.objectbox.internal.IdGetter<Account> {
    @Override
    public long getId(Account object) {
      return object.getId();
    }
  }

  @Override
  public Property<Account> getIdProperty() {
    return primaryProperty;
  }
}
