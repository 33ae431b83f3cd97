/*
 * Holds the string handler IDs for the note, the attachments manager and the note laser pointer.
 */
package com.zenvitec.nt.direction.note;

public class NtNoteDirection {

  static public final String MMJNT_NOTE_HANDLER_ID = "TheNote";

  static public final String MMJNT_ATTACHMENTS_MANAGER_HANDLER_ID = "TheAttachMan";

  static public final String MMJNT_NOTE_LASER_POINTER_HANDLER_ID = "TheNoteLaserP";
  
}
