/*
 * Describes the AuditEvent entity to ObjectBox: a key, a Date, three strings and a pid long. The
 * store reaches this metadata through the EntityInfo methods, each of which returns a static
 * field. Query code filters and sorts on the public Property constants. INSTANCE has to be
 * declared above those constants so they capture a non-null owner during static initialization.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

// ObjectBox entity metadata for AuditEvent.
public final class AuditEventInfo implements EntityInfo<AuditEvent> {
  public static final Class<AuditEvent> entityClass = AuditEvent.class;

  public static final CursorFactory<AuditEvent> cursorFactory = new AuditEventCursor.Factory();

  static final AuditEventIdGetter idGetter = new AuditEventIdGetter();

  public final static AuditEventInfo INSTANCE = new AuditEventInfo();

  public static final Property<AuditEvent> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * The date is stored as a java.util.Date property.
   */
  public static final Property<AuditEvent> dateProperty = new Property<>(INSTANCE, 1, 2, Date.class, "date");

  /**
   * Here the property ids do not follow the ordinals. source has ordinal 2 but id 6, description 3
   * and 5, text 4 and 4, and pid 5 and 7. The ordinal gives the slot in allProperties, while the
   * id names the property in the model, so moving an entry must not renumber its id.
   */
  public static final Property<AuditEvent> sourceProperty = new Property<>(INSTANCE, 2, 6, String.class, "source");

  public static final Property<AuditEvent> descriptionProperty = new Property<>(INSTANCE, 3, 5, String.class, "description");

  public static final Property<AuditEvent> textProperty = new Property<>(INSTANCE, 4, 4, String.class, "text");

  public static final Property<AuditEvent> pidProperty = new Property<>(INSTANCE, 5, 7, long.class, "pid");

  @SuppressWarnings("unchecked")
  public static final Property<AuditEvent>[] allProperties = new Property[] {
      idProperty,
      dateProperty,
      sourceProperty,
      descriptionProperty,
      textProperty,
      pidProperty
  };

  public static final Property<AuditEvent> primaryProperty = idProperty;

  @Override
  public String getEntityName() {
    return "AuditEvent";
  }

  @Override
  public Class<AuditEvent> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getDbName() {
    return "AuditEvent";
  }

  @Override
  public CursorFactory<AuditEvent> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.internal.IdGetter<AuditEvent> getIdGetter() {
    return idGetter;
  }

  @Override
  public Property<AuditEvent>[] getAllProperties() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int getEntityId() {
    return 19;
  }

  static final class AuditEventIdGetter implements io.objectbox.internal.IdGetter<AuditEvent> {
    @Override
    public long getId(AuditEvent object) {
      // Takes the key straight from the public id field.
      return object.id;
    }
  }

  @Override
  public Property<AuditEvent> getIdProperty() {
    return primaryProperty;
  }
}
