/*
 * Holds string constants that name undo tasks: text insertion and deletion, cut and paste, string
 * attribute and paragraph style changes, text unit resize and style, and stroke rendering
 * switches, plus a separator name kept apart from the action names.
 */
package com.zenvitec.un.text.model.undo;

public class UndoTaskName {
	public static final String UNDOTASKNAME_SEPARATOR = "separator";

	public static final String SWITCH_RENDERING_STROKES = "switchRenderingStrokes";
	public static final String TEXTUNIT_RESIZE = "textUnitResize";
	public static final String TEXTUNIT_STYLE = "textUnitStyle";
	public static final String PUT_PARAGRAPHSTYLE = "putParagraphStyle";
	public static final String PUT_ATTRIBUTES = "putStringAttributes";
	public static final String DELETE_BACKWORD = "deleteBackward";
	public static final String DELETE_FORWORD = "deleteForward";
	public static final String DELETE_SURROUNDING = "deleteSurrounding";
	public static final String INSERT_TEXT = "insertText";
	public static final String INSERT_STROKES = "insertStrokes";
	/**
	 * Distinct from INSERT_TEXT and INSERT_STROKES, giving a combined insertion of text and
	 * strokes its own task name.
	 */
	public static final String INSERT_TEXT_WITH_STROKES = "insertTextWithStrokes";
	public static final String CUT = "cut";
	public static final String PASTE= "paste";
}
