/*
 * Describes the AccountLimit entity to ObjectBox as four properties with id as key: the account it
 * belongs to, a limit amount and a notified flag. The store reads the class, names, cursor factory
 * and id getter through the EntityInfo methods. Queries build on the public Property constants.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for AccountLimit.
public final class AccountLimitInfo implements EntityInfo<AccountLimit> {
  public static final Class<AccountLimit> entityClass = AccountLimit.class;

  public static final CursorFactory<AccountLimit> cursorFactory = new AccountLimitCursor.Factory();

  static final AccountLimitIdGetter idGetter = new AccountLimitIdGetter();

  /**
   * Created before the Property constants because static fields initialize in order, and each
   * constant takes INSTANCE as its owner.
   */
  public final static AccountLimitInfo INSTANCE = new AccountLimitInfo();

  public static final Property<AccountLimit> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * The account link is held as a plain long field with ordinal 1 and property id 2, not as an
   * ObjectBox relation.
   */
  public static final Property<AccountLimit> accountIdProperty = new Property<>(INSTANCE, 1, 2, long.class, "accountId");

  public static final Property<AccountLimit> limitProperty = new Property<>(INSTANCE, 2, 3, double.class, "limit");

  public static final Property<AccountLimit> notifiedProperty = new Property<>(INSTANCE, 3, 4, boolean.class, "notified");

  /**
   * The array index of each entry equals the ordinal passed when that property was built.
   */
  @SuppressWarnings("unchecked")
  public static final Property<AccountLimit>[] allProperties = new Property[] {
      idProperty,
      accountIdProperty,
      limitProperty,
      notifiedProperty
  };

  public static final Property<AccountLimit> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "AccountLimit";
  }

  @Override
  public Class<AccountLimit> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "AccountLimit";
  }

  @Override
  public CursorFactory<AccountLimit> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<AccountLimit> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<AccountLimit>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 43;
  }

  static final class AccountLimitIdGetter implements io.objectbox.internal.IdGetter<AccountLimit> {
    @Override
    public long getId(AccountLimit object) {
      // Reads the public id field directly. The Account getter reads through getId() instead.
      return object.id;
    }
  }

  @Override
  public Property<AccountLimit> getIdProperty() {
    return primaryProperty;
  }
}
