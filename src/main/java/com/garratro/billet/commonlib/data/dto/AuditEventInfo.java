package com.garratro.billet.commonlib.data.dto;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.j.b_2;

import java.util.Date;

// ObjectBox entity metadata for AuditEvent.
public final class AuditEventInfo implements c_2<AuditEvent> {
  public static final Class<AuditEvent> entityClass = AuditEvent.class;

  public static final b_2<AuditEvent> cursorFactory = new AuditEventCursor.AuditEventCursorFactory();

  static final AuditEventIdGetter idGetter = new AuditEventIdGetter();

  public final static AuditEventInfo INSTANCE = new AuditEventInfo();

  public static final h_2<AuditEvent> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final h_2<AuditEvent> dateProperty = new h_2<>(INSTANCE, 1, 2, Date.class, "date");

  public static final h_2<AuditEvent> sourceProperty = new h_2<>(INSTANCE, 2, 6, String.class, "source");

  public static final h_2<AuditEvent> descriptionProperty = new h_2<>(INSTANCE, 3, 5, String.class, "description");

  public static final h_2<AuditEvent> textProperty = new h_2<>(INSTANCE, 4, 4, String.class, "text");

  public static final h_2<AuditEvent> pidProperty = new h_2<>(INSTANCE, 5, 7, long.class, "pid");

  @SuppressWarnings("unchecked")
  public static final h_2<AuditEvent>[] allProperties = new h_2[] {
      idProperty,
      dateProperty,
      sourceProperty,
      descriptionProperty,
      textProperty,
      pidProperty
  };

  public static final h_2<AuditEvent> primaryProperty = idProperty;

  @Override
  public String l() {
    return "AuditEvent";
  }

  @Override
  public Class<AuditEvent> v() {
    return entityClass;
  }

  @Override
  public String p() {
    return "AuditEvent";
  }

  @Override
  public b_2<AuditEvent> m() {
    return cursorFactory;
  }

  @Override
  public io.objectbox.j.c_2<AuditEvent> n() {
    return idGetter;
  }

  @Override
  public h_2<AuditEvent>[] t() {
    return allProperties;
  }

  // Entity id in the ObjectBox model.
  @Override
  public int q() {
    return 19;
  }

  static final class AuditEventIdGetter implements io.objectbox.j.c_2<AuditEvent> {
    @Override
    public long a(AuditEvent object) {
      return object.id;
    }
  }
}
