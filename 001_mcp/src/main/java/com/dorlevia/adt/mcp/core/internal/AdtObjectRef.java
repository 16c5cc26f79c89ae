package com.dorlevia.adt.mcp.core.internal;

import java.util.Locale;

/**
 * Object type, name, class tab and function group read from an ADT uri, with
 * readable labels of the reference.
 */
final class AdtObjectRef {

  /** Object type code, e.g. CLAS, PROG, FUNC, DDLS or ADT. */
  final String type;
  /** Object name, uppercase. */
  final String name;
  /** Class tab: main or the lower-case include name; null for other types. */
  final String tab;
  /** Function group of a function module or a group include. */
  final String group;
  /** The reference as given. */
  final String uri;

  private AdtObjectRef(String type, String name, String tab, String group, String uri) {
    this.type = type;
    this.name = name;
    this.tab = tab;
    this.group = group;
    this.uri = uri;
  }

  static AdtObjectRef parse(String uri) {
    String u = stripTrailingSlashes(uri);
    // The -1 limit keeps empty segments. The leading "/" gives an empty first segment, so in
    // "/sap/bc/adt/oo/classes/zcl_a" the name "zcl_a" is at index 6.
    String[] raw = u.split("/", -1);
    String[] dec = new String[raw.length];
    for (int i = 0; i < raw.length; i++) {
      dec[i] = AdtUris.decode(raw[i]);
    }
    String[] lower = new String[dec.length];
    for (int i = 0; i < dec.length; i++) {
      lower[i] = dec[i].toLowerCase(Locale.ROOT);
    }
    // Prefixes are matched on the lower-cased path. Names come from the decoded segments and are
    // upper-cased, while the tab stays lower case.
    String path = String.join("/", lower);
    if (path.startsWith("/sap/bc/adt/oo/classes/") && dec.length > 6) {
      String tab = "main";
      // For ".../classes/zcl_a/includes/testclasses" the tab is "testclasses"; any other path
      // below the class gives "main".
      if (dec.length > 8 && "includes".equals(lower[7])) {
        tab = lower[8];
      }
      return new AdtObjectRef("CLAS", dec[6].toUpperCase(Locale.ROOT), tab, null, uri);
    }
    if (path.startsWith("/sap/bc/adt/oo/interfaces/") && dec.length > 6) {
      return new AdtObjectRef("INTF", dec[6].toUpperCase(Locale.ROOT), null, null, uri);
    }
    if (path.startsWith("/sap/bc/adt/programs/programs/") && dec.length > 6) {
      return new AdtObjectRef("PROG", dec[6].toUpperCase(Locale.ROOT), null, null, uri);
    }
    if (path.startsWith("/sap/bc/adt/programs/includes/") && dec.length > 6) {
      return new AdtObjectRef("PROG/I", dec[6].toUpperCase(Locale.ROOT), null, null, uri);
    }
    if (path.startsWith("/sap/bc/adt/functions/groups/") && dec.length > 6) {
      String group = dec[6].toUpperCase(Locale.ROOT);
      // For ".../groups/zfg/fmodules/z_fm" this gives FUNC Z_FM of group ZFG; other paths below a
      // group give FUGR ZFG.
      if (dec.length > 8 && "fmodules".equals(lower[7])) {
        return new AdtObjectRef("FUNC", dec[8].toUpperCase(Locale.ROOT), null, group, uri);
      }
      if (dec.length > 8 && "includes".equals(lower[7])) {
        return new AdtObjectRef("FUGR/I", dec[8].toUpperCase(Locale.ROOT), null, group, uri);
      }
      return new AdtObjectRef("FUGR", group, null, null, uri);
    }
    // further object types: the name is the segment after the type's path
    String[][] families = {
        {"/sap/bc/adt/ddic/ddl/sources/", "DDLS"},
        {"/sap/bc/adt/ddic/ddlx/sources/", "DDLX"},
        {"/sap/bc/adt/acm/dcl/sources/", "DCLS"},
        {"/sap/bc/adt/ddic/srvd/sources/", "SRVD"},
        {"/sap/bc/adt/ddic/ddla/sources/", "DDLA"},
        {"/sap/bc/adt/bo/behaviordefinitions/", "BDEF"},
        {"/sap/bc/adt/ddic/tables/", "TABL"},
        {"/sap/bc/adt/ddic/structures/", "STRU"},
        {"/sap/bc/adt/ddic/dataelements/", "DTEL"},
        {"/sap/bc/adt/ddic/domains/", "DOMA"},
        {"/sap/bc/adt/ddic/tabletypes/", "TTYP"},
        {"/sap/bc/adt/messageclass/", "MSAG"},
        {"/sap/bc/adt/ddic/typegroups/", "TYPE"} };
    for (String[] family : families) {
      // Without the -1 limit the trailing empty segment is dropped. For
      // "/sap/bc/adt/ddic/ddl/sources/" this gives 7, so dec[7] is the name.
      int familyLen = family[0].split("/").length;
      if (path.startsWith(family[0]) && dec.length > familyLen) {
        return new AdtObjectRef(family[1], dec[familyLen].toUpperCase(Locale.ROOT), null, null, uri);
      }
    }
    // Other uris use the last segment; null or empty input gives type ADT with an empty name.
    return new AdtObjectRef("ADT", dec[dec.length - 1].toUpperCase(Locale.ROOT), null, null, uri);
  }

  /** The uri without query, fragment and trailing slashes; "" for null. */
  static String stripTrailingSlashes(String uri) {
    String u = uri == null ? "" : uri;
    int end = u.length();
    // The cut is made at the first of "?" and "#". For example "a/b/?x#y" becomes "a/b".
    for (char cut : new char[] { '?', '#' }) {
      int i = u.indexOf(cut);
      if (i >= 0 && i < end) {
        end = i;
      }
    }
    String path = u.substring(0, end);
    // All trailing slashes are removed, so "/" becomes "".
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  /** True for the types CLAS, INTF, PROG, PROG/I, FUGR and FUGR/I. */
  boolean isKnownGroupType() {
    // The type is always one of the literals set in parse, so the switch never sees null.
    switch (type) {
      case "CLAS":
      case "INTF":
      case "PROG":
      case "PROG/I":
      case "FUGR":
      case "FUGR/I":
        return true;
      default:
        return false;
    }
  }

  /** The name for classes and interfaces, otherwise null. */
  String getClassName() {
    return "CLAS".equals(type) || "INTF".equals(type) ? name : null;
  }

  /** Readable label: type, name, group, tab. */
  String describe() {
    StringBuilder sb = new StringBuilder(type).append(' ').append(name);
    if (group != null) {
      sb.append(" of group ").append(group);
    }
    if (tab != null) {
      sb.append(", tab ").append(tabLabel());
    }
    return sb.toString();
  }

  /**
   * Readable label of the class tab: the tab code with the name of the editor
   * tab in parentheses for the known tabs.
   */
  String tabLabel() {
    if (tab == null) {
      return "";
    }
    switch (tab) {
      case "testclasses":
        return "testclasses (Test Classes)";
      case "localtypes":
        // Both localtypes and implementations are labelled "(Local Types)".
        return tab + " (Local Types)";
      case "definitions":
        return "definitions (Class-relevant Local Types)";
      case "implementations":
        return tab + " (Local Types)";
      case "macros":
        return "macros (Macros)";
      case "main":
        return "main (Global Class)";
      default:
        return tab;
    }
  }

  /** Readable label of the object editor text: name, and tab when set. */
  String editorTextLabel() {
    // This uses the raw tab code, not tabLabel.
    return "the editor text of " + name + (tab != null ? ", tab " + tab : "");
  }
}
