/*
 * Describes the TicketsBusPerson entity to ObjectBox: names, gender, identity document type and
 * number, contact details, birthday and an owner flag, keyed by id. The store reads the class,
 * names, cursor factory and id getter through the EntityInfo methods, each of which returns one
 * static field. Queries on people filter on the public Property constants. INSTANCE has to come
 * before those constants because Java runs static initializers in order and each constant takes it
 * as owner.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

// ObjectBox entity metadata for TicketsBusPerson.
public final class TicketsBusPersonInfo implements EntityInfo<TicketsBusPerson> {
  public static final Class<TicketsBusPerson> entityClass = TicketsBusPerson.class;

  public static final CursorFactory<TicketsBusPerson> cursorFactory = new TicketsBusPersonCursor.TicketsBusPersonCursorFactory();

  static final TicketsBusPersonIdGetter idGetter = new TicketsBusPersonIdGetter();

  public final static TicketsBusPersonInfo INSTANCE = new TicketsBusPersonInfo();

  /**
   * From here on each model id is the ordinal plus one. id is ordinal 0 and id 1, and ownerPerson
   * is ordinal 11 and id 12.
   */
  public static final Property<TicketsBusPerson> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<TicketsBusPerson> nameFirstProperty = new Property<>(INSTANCE, 1, 2, String.class, "nameFirst");

  public static final Property<TicketsBusPerson> nameMiddleProperty = new Property<>(INSTANCE, 2, 3, String.class, "nameMiddle");

  public static final Property<TicketsBusPerson> nameLastProperty = new Property<>(INSTANCE, 3, 4, String.class, "nameLast");

  /**
   * gender and idType are free strings.
   */
  public static final Property<TicketsBusPerson> genderProperty = new Property<>(INSTANCE, 4, 5, String.class, "gender");

  public static final Property<TicketsBusPerson> idTypeProperty = new Property<>(INSTANCE, 5, 6, String.class, "idType");

  public static final Property<TicketsBusPerson> idNumberProperty = new Property<>(INSTANCE, 6, 7, String.class, "idNumber");

  public static final Property<TicketsBusPerson> phoneMobileProperty = new Property<>(INSTANCE, 7, 8, String.class, "phoneMobile");

  public static final Property<TicketsBusPerson> emailProperty = new Property<>(INSTANCE, 8, 9, String.class, "email");

  public static final Property<TicketsBusPerson> addressProperty = new Property<>(INSTANCE, 9, 10, String.class, "address");

  /**
   * birthday is stored as a String, not a Date, so any comparison the store makes on it is a
   * string comparison.
   */
  public static final Property<TicketsBusPerson> birthdayProperty = new Property<>(INSTANCE, 10, 11, String.class, "birthday");

  /**
   * ownerPerson is the only boolean property here, so a query can pick the people it marks.
   */
  public static final Property<TicketsBusPerson> ownerPersonProperty = new Property<>(INSTANCE, 11, 12, boolean.class, "ownerPerson");

  /**
   * Twelve entries in ordinal order, 0 through 11, matching the arguments each Property was built
   * with.
   */
  @SuppressWarnings("unchecked")
  public static final Property<TicketsBusPerson>[] allProperties = new Property[] {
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

  public static final Property<TicketsBusPerson> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "TicketsBusPerson";
  }

  @Override
  public Class<TicketsBusPerson> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "TicketsBusPerson";
  }

  @Override
  public CursorFactory<TicketsBusPerson> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<TicketsBusPerson> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<TicketsBusPerson>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 39;
  }

  static final class TicketsBusPersonIdGetter implements io.objectbox.internal.IdGetter<TicketsBusPerson> {
    @Override
    public long getId(TicketsBusPerson object) {
      // Reads the key through getId().
      return object.getId();
    }
  }

  @Override
  public Property<TicketsBusPerson> getIdProperty() {
    return primaryProperty;
  }
}
