package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for AccountLimit.
public final class AccountLimitInfo implements c_2<AccountLimit> {
  public static final Class<AccountLimit> entityClass = AccountLimit.class;

  public static final b_2<AccountLimit> cursorFactory = new AccountLimitCursor.AccountLimitCursorFactory();

  static final AccountLimitIdGetter idGetter = new AccountLimitIdGetter();

  public final static AccountLimitInfo INSTANCE = new AccountLimitInfo();

  public static final h_2<AccountLimit> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<AccountLimit> accountIdProperty = new h_2<>(INSTANCE, 1, 2, long.class, "accountId");

  public static final h_2<AccountLimit> limitProperty = new h_2<>(INSTANCE, 2, 3, double.class, "limit");

  public static final h_2<AccountLimit> notifiedProperty = new h_2<>(INSTANCE, 3, 4, boolean.class, "notified");

  @SuppressWarnings("unchecked")
  public static final h_2<AccountLimit>[] allProperties = new h_2[] {
      idProperty,
      accountIdProperty,
      limitProperty,
      notifiedProperty
  };

  public static final h_2<AccountLimit> primaryProperty = idProperty;

  @Override
  public String l() {
    return "AccountLimit";
  }

  @Override
  public Class<AccountLimit> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "AccountLimit";
  }

  @Override
  public b_2<AccountLimit> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<AccountLimit> n() {
    return idGetter;
  }

  @Override
  public h_2<AccountLimit>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 43;
  }

  static final class AccountLimitIdGetter implements io.objectbox.j.c_2<AccountLimit> {
    @Override
    public long a(AccountLimit object) {
      return object.id;
    }
  }
}
