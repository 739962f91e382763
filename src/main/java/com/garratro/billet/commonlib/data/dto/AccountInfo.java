package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for Account.
public final class AccountInfo implements c_2<Account> {
  public static final Class<Account> entityClass = Account.class;

  public static final b_2<Account> cursorFactory = new AccountCursor.AccountCursorFactory();

  static final AccountIdGetter idGetter = new AccountIdGetter();

  public final static AccountInfo INSTANCE = new AccountInfo();

  public static final h_2<Account> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<Account> nameProperty = new h_2<>(INSTANCE, 1, 2, String.class, "name");

  public static final h_2<Account> validProperty = new h_2<>(INSTANCE, 2, 3, boolean.class, "valid");

  public static final h_2<Account> currentProperty = new h_2<>(INSTANCE, 3, 4, boolean.class, "current");

  public static final h_2<Account> balanceProperty = new h_2<>(INSTANCE, 4, 5, double.class, "balance");

  public static final h_2<Account> currencyProperty = new h_2<>(INSTANCE, 5, 6, String.class, "currency");

  @SuppressWarnings("unchecked")
  public static final h_2<Account>[] allProperties = new h_2[] {
      idProperty,
      nameProperty,
      validProperty,
      currentProperty,
      balanceProperty,
      currencyProperty
  };

  public static final h_2<Account> primaryProperty = idProperty;

  @Override
  public String l() {
    return "Account";
  }

  @Override
  public Class<Account> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "Account";
  }

  @Override
  public b_2<Account> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<Account> n() {
    return idGetter;
  }

  @Override
  public h_2<Account>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 2;
  }

  static final class AccountIdGetter implements io.objectbox.j.c_2<Account> {
    @Override
    public long a(Account object) {
      return object.getId();
    }
  }
}
