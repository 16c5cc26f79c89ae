package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks and message texts for write targets that are open in an Eclipse
 * editor: an editor with unsaved changes, and an open editor as possible
 * owner of a refused lock.
 */
final class EditorConflicts {

  static final String OBJECT_OPEN_NOTE =
      " sap_apply_to_editor writes an object that is open in an editor.";

  /** Deviation text of a tool that activated nothing. */
  static final String ACTIVATED_NOTHING = "activated nothing";

  /** Deviation text of a tool that set no lock. */
  static final String SET_NO_LOCK = "set no lock";

  private static final String BLOCK_WRITE_NOTE =
      " sap_apply_to_editor writes a block into this editor.";

  private EditorConflicts() {
  }

  /**
   * Normalized form of a uri for the comparison of the write target with the
   * editor uri: the query part is removed and the rest is lower case.
   */
  static String normalizeUri(String uri) {
    if (uri == null) {
      return null;
    }
    String normalized = AdtUris.normalizePath(AdtUris.toPath(uri));
    int query = normalized.indexOf('?');
    if (query >= 0) {
      normalized = normalized.substring(0, query);
    }
    // Locale.ROOT keeps the lower-casing independent of the default locale.
    return normalized.toLowerCase(Locale.ROOT);
  }

  /** Both uris are set and have the same non-empty normalized form. */
  static boolean sameUri(String a, String b) {
    String na = normalizeUri(a);
    String nb = normalizeUri(b);
    // Empty forms never count as equal, so two empty or null uris do not match.
    return na != null && nb != null && !na.isEmpty() && na.equals(nb);
  }

  /**
   * True for uris of classes, interfaces, programs, includes and function
   * groups, except function modules.
   */
  static boolean isEditableUri(String uri) {
    String n = normalizeUri(uri);
    if (n == null) {
      return false;
    }
    if (n.startsWith("/sap/bc/adt/oo/classes/") || n.startsWith("/sap/bc/adt/oo/interfaces/")
        || n.startsWith("/sap/bc/adt/programs/programs/")
        || n.startsWith("/sap/bc/adt/programs/includes/")) {
      return true;
    }
    // Any path with "/fmodules/" below a function group is excluded.
    return n.startsWith("/sap/bc/adt/functions/groups/") && !n.contains("/fmodules/");
  }

  /** The object name of a source uri: last path segment, decoded. */
  static String objectNameFromUri(String uri) {
    String path = AdtObjectRef.stripTrailingSlashes(AdtUris.toPath(uri));
    int slash = path.lastIndexOf('/');
    // A uri without a slash yields the whole path as the name.
    return AdtUris.decode(slash >= 0 ? path.substring(slash + 1) : path);
  }

  /** The open editors that show the write target in the given project. */
  static List<EditorAccess.OpenEditor> openEditorsFor(
      List<EditorAccess.OpenEditor> editors, String project, String targetUri) {
    List<EditorAccess.OpenEditor> result = new ArrayList<>();
    for (EditorAccess.OpenEditor ed : editors) {
      // The project must match exactly; only the uri is compared in normalized form.
      if (ed.project != null && ed.project.equals(project) && sameUri(ed.uri, targetUri)) {
        result.add(ed);
      }
    }
    return result;
  }

  /** The message with "sent no write request" in place of "sent no request". */
  static String withWriteWording(String message) {
    // Messages without the exact phrase are returned unchanged.
    return message == null ? null
        : message.replace("The tool sent no request and ", "The tool sent no write request and ");
  }

  /** The refusal text for an editor with unsaved changes, with the deviation sentence. */
  static String dirtyEditorMessage(String objectName, String targetUri, String deviation) {
    String name = objectName != null && !objectName.isEmpty() ? objectName.toUpperCase(Locale.ROOT)
        : objectNameFromUri(targetUri);
    String message = name + " is open in an Eclipse editor with changes that are not saved. "
        + "The tool sent no request and " + deviation + ".";
    // The non-editable check comes first and overrides the deviation-specific sentences.
    if (!isEditableUri(targetUri)) {
      return message + " No tool of this server writes into this editor. "
          + "A save or a close of the editor is a user step in Eclipse.";
    }
    // Deviations are compared by exact text, so callers pass these constants.
    if (ACTIVATED_NOTHING.equals(deviation)) {
      return message + " The save and the activation of the editor text are user steps in Eclipse.";
    }
    if (SET_NO_LOCK.equals(deviation)) {
      return message + " The editor holds the lock of the object.";
    }
    return message + BLOCK_WRITE_NOTE;
  }

  /** The note on a refused lock when an editor of the object is open. */
  static String lockConflictMessage(String objectName, String targetUri, String deviation) {
    String name = objectName != null && !objectName.isEmpty() ? objectName.toUpperCase(Locale.ROOT)
        : objectNameFromUri(targetUri);
    String message = name + " is open in an Eclipse editor of this system, and the server refused the lock. "
        + "This editor can be the lock owner: an editor holds the lock of its object from "
        + "the first change until the activation or the close";
    String suffix = ". A close of the editor releases that lock. "
        + "The lock answer names the lock owner. The tool " + deviation + ".";
    if (isEditableUri(targetUri)) {
      message += ", also after Ctrl+Z and after a save" + suffix;
      // The block note is added only for deviations other than the two constants.
      if (!ACTIVATED_NOTHING.equals(deviation) && !SET_NO_LOCK.equals(deviation)) {
        message += BLOCK_WRITE_NOTE;
      }
      // The text ends with "Lock answer:" so that the server's answer can follow it.
      return message + " Lock answer:";
    }
    return message + suffix + " Lock answer:";
  }

  /**
   * The refusal text when an editor of the write target in the project has
   * unsaved changes; null when there is none or the editors cannot be read.
   */
  static String dirtyEditorNote(EditorAccess access, String project, String targetUri, String objectName,
      String deviation) {
    if (access == null || project == null || targetUri == null) {
      return null;
    }
    List<EditorAccess.OpenEditor> editors;
    try {
      editors = access.openEditors();
    } catch (RuntimeException e) {
      // Editors that cannot be read count as no conflict; the write is not refused.
      return null;
    }
    for (EditorAccess.OpenEditor ed : openEditorsFor(editors, project, targetUri)) {
      if (ed.dirty) {
        // Only a dirty editor marks the request completed; clean editors of the target do not.
        RequestContext.markCompleted();
        return dirtyEditorMessage(objectName, targetUri, deviation);
      }
    }
    return null;
  }

  /**
   * Puts the open-editor note before a lock-refusal result of a write tool
   * when an editor of the write target is open; otherwise the result is
   * returned unchanged.
   */
  static String annotateLockError(EditorAccess access, String project, String targetUri, String result,
      String deviation) {
    if (access == null || project == null || targetUri == null || result == null) {
      return result;
    }
    List<EditorAccess.OpenEditor> editors;
    try {
      editors = access.openEditors();
    } catch (RuntimeException e) {
      return result;
    }
    if (openEditorsFor(editors, project, targetUri).isEmpty()) {
      return result;
    }
    // The name comes from the uri, since no object name is passed.
    String note = lockConflictMessage(null, targetUri, deviation);
    String trimmed = result.trim();
    if (trimmed.startsWith("{")) {
      try {
        JsonElement element = JsonParser.parseString(trimmed);
        if (element.isJsonObject()) {
          JsonObject body = element.getAsJsonObject();
          // The note goes into a primitive "error" member; any other JSON or text gets the note as
          // a prefix.
          if (body.has("error") && body.get("error").isJsonPrimitive()) {
            body.addProperty("error", note + " " + body.get("error").getAsString());
            // The object is serialized again, so the original formatting of the result is lost.
            return body.toString();
          }
        }
      } catch (RuntimeException e) {
        // not a JSON object: plain text note below
      }
    }
    return note + " " + result;
  }
}
