package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

// ObjectBox entity metadata for TicketsBusPerson.
public final class TicketsBusPersonInfo implements c_2<TicketsBusPerson> {
  public static final Class<TicketsBusPerson> entityClass = TicketsBusPerson.class;

  public static final b_2<TicketsBusPerson> cursorFactory = new TicketsBusPersonCursor.TicketsBusPersonCursorFactory();

  static final TicketsBusPersonIdGetter idGetter = new TicketsBusPersonIdGetter();

  public final static TicketsBusPersonInfo INSTANCE = new TicketsBusPersonInfo();

  public static final h_2<TicketsBusPerson> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<TicketsBusPerson> nameFirstProperty = new h_2<>(INSTANCE, 1, 2, String.class, "nameFirst");

  public static final h_2<TicketsBusPerson> nameMiddleProperty = new h_2<>(INSTANCE, 2, 3, String.class, "nameMiddle");

  public static final h_2<TicketsBusPerson> nameLastProperty = new h_2<>(INSTANCE, 3, 4, String.class, "nameLast");

  public static final h_2<TicketsBusPerson> genderProperty = new h_2<>(INSTANCE, 4, 5, String.class, "gender");

  public static final h_2<TicketsBusPerson> idTypeProperty = new h_2<>(INSTANCE, 5, 6, String.class, "idType");

  public static final h_2<TicketsBusPerson> idNumberProperty = new h_2<>(INSTANCE, 6, 7, String.class, "idNumber");

  public static final h_2<TicketsBusPerson> phoneMobileProperty = new h_2<>(INSTANCE, 7, 8, String.class, "phoneMobile");

  public static final h_2<TicketsBusPerson> emailProperty = new h_2<>(INSTANCE, 8, 9, String.class, "email");

  public static final h_2<TicketsBusPerson> addressProperty = new h_2<>(INSTANCE, 9, 10, String.class, "address");

  public static final h_2<TicketsBusPerson> birthdayProperty = new h_2<>(INSTANCE, 10, 11, String.class, "birthday");

  public static final h_2<TicketsBusPerson> ownerPersonProperty = new h_2<>(INSTANCE, 11, 12, boolean.class, "ownerPerson");

  @SuppressWarnings("unchecked")
  public static final h_2<TicketsBusPerson>[] allProperties = new h_2[] {
      idProperty,
      nameFirstProperty,
      nameMiddleProperty,
      nameLastProperty,
      genderProperty,
      idTypeProperty,
      idNumberProperty,
      phoneMobileProperty,
      emailProperty,
      addressProperty,
      birthdayProperty,
      ownerPersonProperty
  };

  public static final h_2<TicketsBusPerson> primaryProperty = idProperty;

  @Override
  public String l() {
    return "TicketsBusPerson";
  }

  @Override
  public Class<TicketsBusPerson> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "TicketsBusPerson";
  }

  @Override
  public b_2<TicketsBusPerson> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<TicketsBusPerson> n() {
    return idGetter;
  }

  @Override
  public h_2<TicketsBusPerson>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 39;
  }

  static final class TicketsBusPersonIdGetter implements io.objectbox.j.c_2<TicketsBusPerson> {
    @Override
    public long a(TicketsBusPerson object) {
      return object.getId();
    }
  }
}
