package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Read-only inventory of a package on one system. One search read lists the objects of the
 * package and its subpackages; the hits are routed into the rows of the analysis.
 */
final class PackageAnalysis {

    /** Maximum number of hits of one search read; a hit list of this size is refused as incomplete. */
    static final int MAX_OBJECTS = 1000;

    /** Hit type of a package. */
    static final String PACKAGE_TYPE = "DEVC/K";

    /** Hit type of a function module. */
    static final String FUNCTION_INCLUDE_TYPE = "FUGR/FF";

    /** Hit type of a function group. */
    static final String FUNCTION_GROUP_TYPE = "FUGR/F";

    /** Hit type of a program include. */
    static final String PROGRAM_INCLUDE_TYPE = "PROG/I";

    /**
     * Matches only a single name segment after includes/, with no query or fragment.
     * "/sap/bc/adt/programs/includes/zinc" matches; the same path with "/source/main" appended
     * does not.
     */
    private static final Pattern PROGRAM_INCLUDE_PATTERN =
            Pattern.compile("^/sap/bc/adt/programs/includes/[^/?#]+$");

    /** Error text of the search for a package name that does not exist. */
    private static final String PACKAGE_INVALID_SUFFIX = " for property Package is invalid";

    private PackageAnalysis() {
    }

    /** The routed result of one package read. */
    static final class PackageSummary {
        final String packageName;

        final boolean includeSubpackages;

        /** Number of subpackages in the hit list. */
        final int subpackageCount;

        /** The routed objects, including the ones that the tool does not compare. */
        final List<ResolvedObject> objects;

        /** Package name (uppercase) per object; key: {@link ResolvedObject#key}. */
        final Map<String, String> packageByObject;

        /** Function modules of function groups that are in the hit list. */
        final List<ResolvedObject> functionModules;

        /** Number of STOB/DO hits that a DDLS/DF hit of the list covers. */
        final int skippedCount;

        /** Number reported by the merge of the function group objects. */
        final int droppedCount;

        /** Compared objects per package, sorted. */
        final Map<String, Integer> perPackage;

        /** Compared objects per type, in the fixed type order. */
        final Map<String, Integer> perType;

        /** Objects that the tool does not compare, per type (sorted). */
        final Map<String, Integer> notCompared;

        PackageSummary(String packageName, boolean includeSubpackages, int subpackageCount,
                List<ResolvedObject> objects, Map<String, String> packageByObject,
                List<ResolvedObject> functionModules, int skippedCount, int droppedCount) {
            this.packageName = packageName;
            this.includeSubpackages = includeSubpackages;
            this.subpackageCount = subpackageCount;
            this.objects = objects;
            this.packageByObject = packageByObject;
            this.functionModules = functionModules;
            this.skippedCount = skippedCount;
            this.droppedCount = droppedCount;
            this.perPackage = new TreeMap<>();
            this.perType = new LinkedHashMap<>(); // fixed order of OBJECT_TYPES_ORDER
            this.notCompared = new TreeMap<>();
            // Every type of OBJECT_TYPES_ORDER is seeded with 0 to fix the order, and the zero
            // counts are dropped again below. A type outside that list is added at the end by
            // merge.
            for (String type : DownportAnalyzeTool.OBJECT_TYPES_ORDER) {
                perType.put(type, 0);
            }
            for (ResolvedObject object : objects) {
                // A null status marks a compared object. Any status puts the object in notCompared
                // instead.
                if (object.status == null) {
                    // An object with no recorded package is counted under "(unknown)".
                    perPackage.merge(packageByObject.getOrDefault(object.key(), "(unknown)"), 1, Integer::sum);
                    perType.merge(object.objectType, 1, Integer::sum);
                } else {
                    notCompared.merge(object.objectType, 1, Integer::sum);
                }
            }
            perType.values().removeIf(count -> count == 0);
        }

        /** Merges the function modules into the objects of their function groups. */
        PackageSummary withMergedGroupObjects(AdtClient client, String source) {
            FunctionGroupComparer.MergeResult merged = FunctionGroupComparer.mergeGroupObjects(
                    objects, functionModules, client, source);
            // The merge works on a copy, so this summary's map stays unchanged.
            Map<String, String> packages = new HashMap<>(packageByObject);
            for (ResolvedObject object : merged.objects) {
                // Only merged objects that have no package yet and name a parent take the package
                // of that function group.
                if (!packages.containsKey(object.key()) && object.parentName != null) {
                    // A merged object takes the package of its function group.
                    packages.put(object.key(), packageByObject.get(
                            ResolvedObject.of("FUGR", object.parentName, null).key()));
                }
            }
            // The function module list is empty after the merge, so a second merge has no modules
            // left to add.
            return new PackageSummary(packageName, includeSubpackages, subpackageCount,
                    merged.objects, packages, List.of(), skippedCount, merged.droppedCount);
        }

        /**
         * Counts compared objects only. summaryLine uses objects.size(), which also includes the
         * objects that are not compared.
         */
        int totalCount() {
            int total = 0;
            for (Integer count : perType.values()) {
                total += count;
            }
            return total;
        }

        private String packageHeader() {
            if (subpackageCount == 0) {
                return "package " + packageName + " (no subpackages)";
            }
            return "package " + packageName + (includeSubpackages ? " with " : " without its ")
                    + countWithNoun(subpackageCount, "subpackage");
        }

        String summaryLine() {
            return packageHeader() + ", " + countWithNoun(objects.size(), "object");
        }

        String report(int limit) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ").append(packageHeader()).append(" holds ")
              .append(countWithNoun(totalCount(), "supported object"))
              .append(". The tool analyzes at most ").append(limit).append(" supported objects in one call. ")
              .append("The analysis did not run.");
            sb.append("\nSupported objects per package: ").append(formatCounts(perPackage)).append('.');
            sb.append("\nSupported objects per type: ").append(formatCounts(perType)).append('.');
            if (!notCompared.isEmpty()) {
                sb.append("\nObjects that the tool does not compare, per type: ")
                  .append(formatCounts(notCompared)).append('.');
            }
            if (skippedCount > 0) {
                sb.append('\n').append(CdsSupport.coveredEntitiesNote(skippedCount));
            }
            if (includeSubpackages && subpackageCount > 0) {
                sb.append("\n'package' with one subpackage, 'subpackages' false, or 'objects' "
                        + "with a part of the objects gives a smaller set.");
            } else {
                sb.append("\n'objects' with a part of the objects gives a smaller set.");
            }
            return sb.toString();
        }
    }

    /**
     * Reads the package with one search and routes the hits. A 404 or the error text for an
     * invalid package reports the package as not found; other failures report the failed read.
     */
    static PackageSummary analyzePackage(AdtClient client, String source, String packageName,
            boolean includeSubpackages) {
        // Locale.ROOT keeps the uppercase mapping the same under every default locale.
        String requested = packageName.trim().toUpperCase(Locale.ROOT);
        JsonArray hits;
        try {
            hits = ObjectSearch.packageObjects(client, source, requested, MAX_OBJECTS);
        } catch (IllegalStateException e) {
            throw e;
        } catch (RuntimeException e) {
            int status = AdtClient.statusOf(e);
            String message = e.getMessage() == null ? "" : e.getMessage();
            // Both a 404 and the invalid-package error text count as "not found".
            if (status == 404 || message.contains(PACKAGE_INVALID_SUFFIX)) {
                throw new IllegalArgumentException("The package " + requested + " was not found in "
                        + source + ". The analysis did not run.", e);
            }
            throw new IllegalStateException("Read of package " + requested + " in " + source
                    + " failed: " + (status > 0 ? "HTTP " + status + " " : "")
                    + AdtLinkResolver.cleanMessage(message) + " The analysis did not run.", e);
        }
        // A full page may be truncated, so exactly 1000 hits are refused while 999 are accepted.
        if (hits.size() >= MAX_OBJECTS) {
            throw new IllegalArgumentException("The search for the package " + requested + " in " + source
                    + " returned " + MAX_OBJECTS + " objects, the maximum of one read. The list can be "
                    + "incomplete. The analysis did not run.");
        }
        // The DDL source is looked up once per package read and passed to every CDS row.
        return buildSummary(hits, requested, includeSubpackages, CdsSupport.findDdlSource(client, source));
    }

    /** Routes one hit list into the summary. */
    static PackageSummary buildSummary(JsonArray hits, String packageName, boolean includeSubpackages,
            String ddlSource) {
        Set<String> subpackages = new HashSet<>();
        List<ResolvedObject> functionModules = new ArrayList<>();
        List<JsonObject> kept = new ArrayList<>();
        Set<String> groupNames = new HashSet<>();
        List<String> skippedPaths = new ArrayList<>();

        // Pass 1: count the subpackages, keep the hits of the selected packages, and collect the
        // function groups and the path prefixes of the DDLS/DF hits.
        for (JsonElement hitMember : hits) {
            JsonObject hit = hitMember.getAsJsonObject();
            String type = getStringOrEmpty(hit, "type").toUpperCase(Locale.ROOT);
            String objectName = getStringOrEmpty(hit, "name").trim().toUpperCase(Locale.ROOT);
            String objectPackage = getStringOrEmpty(hit, "packageName").trim().toUpperCase(Locale.ROOT);
            // The requested package itself is not a subpackage. Subpackages are counted even when
            // they are excluded, so the header can say "without its 3 subpackages".
            if (PACKAGE_TYPE.equals(type) && !objectName.equals(packageName)) {
                subpackages.add(objectName);
            }
            // Without subpackages, only hits whose package equals the requested name exactly are
            // kept.
            if (!includeSubpackages && !objectPackage.equals(packageName)) {
                continue;
            }
            kept.add(hit);
            // Groups come from kept hits only. A module is merged only when its group is in the
            // same selection.
            if (FUNCTION_GROUP_TYPE.equals(type)) {
                groupNames.add(objectName);
            }
            // The DDLS/DF prefixes are all collected in pass 1, so pass 2 can skip a STOB/DO hit
            // that comes before its DDLS/DF hit in the list.
            String skippedPath = "DDLS/DF".equals(type)
                    ? CdsSupport.toPathPrefix(getStringOrEmpty(hit, "uri")) : null;
            if (skippedPath != null) {
                skippedPaths.add(skippedPath);
            }
        }

        // Pass 2: route the kept hits into rows, without duplicates.
        Map<String, ResolvedObject> objects = new LinkedHashMap<>();
        Map<String, String> packageByObject = new LinkedHashMap<>();
        int skippedCount = 0;
        for (JsonObject hit : kept) {
            String type = getStringOrEmpty(hit, "type").toUpperCase(Locale.ROOT);
            String name = getStringOrEmpty(hit, "name").trim().toUpperCase(Locale.ROOT);
            String uri = getStringOrEmpty(hit, "uri");
            // Package hits produce no row.
            if (PACKAGE_TYPE.equals(type)) {
                continue;
            }
            ResolvedObject object;
            if (FUNCTION_INCLUDE_TYPE.equals(type)) {
                String group = JsonResponses.functionGroupOf(uri);
                if (group != null && groupNames.contains(group.toUpperCase(Locale.ROOT))) {
                    // The function group is in the list; the module is merged into it later.
                    ResolvedObject fm = ResolvedObject.of("FUNC", name, group.toUpperCase(Locale.ROOT));
                    // The module is kept out of 'objects', but its package is recorded for the
                    // merge.
                    functionModules.add(fm);
                    packageByObject.put(fm.key(), getStringOrEmpty(hit, "packageName").trim().toUpperCase(Locale.ROOT));
                    continue;
                }
                // A module whose URI yields no group becomes a failure row instead of a merge
                // candidate.
                object = group == null || group.isEmpty()
                        ? ResolvedObject.failure("FUNC", name, "The hit URI " + uri + " names no function group.")
                        : ResolvedObject.of("FUNC", name, group.toUpperCase(Locale.ROOT));
            } else if ("STOB/DO".equals(type)) {
                // A STOB/DO hit under the path of a DDLS/DF hit is counted, not listed.
                if (CdsSupport.startsWithAnyPrefix(uri, skippedPaths)) {
                    skippedCount++;
                    continue;
                }
                object = CdsSupport.cdsEntityRow(type, name, uri, ddlSource);
            } else if (CdsSupport.isViewType(type)) {
                object = CdsSupport.ddicViewRow(type, name, "list");
            } else if (PROGRAM_INCLUDE_TYPE.equals(type)) {
                object = PROGRAM_INCLUDE_PATTERN.matcher(uri).matches()
                        ? new ResolvedObject("PROG include", name, null, null, uri, null, null)
                        : ResolvedObject.failure(type, name, "The search gives the URI " + uri
                                + " for " + name + ". EPOD does not know this form.");
            } else {
                String resolvedName = JsonResponses.resolvedTypeOf(type);
                object = resolvedName != null && DownportAnalyzeTool.OBJECT_TYPES_ORDER.contains(resolvedName)
                        ? ResolvedObject.of(resolvedName, name, null)
                        : ResolvedObject.unsupported(type, name);
            }
            // For a duplicate key the first hit wins, and its package is the one recorded.
            if (objects.putIfAbsent(object.key(), object) == null) {
                packageByObject.put(object.key(), getStringOrEmpty(hit, "packageName").trim().toUpperCase(Locale.ROOT));
            }
        }
        // droppedCount starts at 0; only withMergedGroupObjects sets it.
        return new PackageSummary(packageName, includeSubpackages, subpackages.size(),
                new ArrayList<>(objects.values()), packageByObject, functionModules, skippedCount, 0);
    }

    private static String getStringOrEmpty(JsonObject object, String member) {
        return object.has(member) && !object.get(member).isJsonNull() ? object.get(member).getAsString() : "";
    }

    /** Formats the counts as "KEY count, ...", or "none" when there are none. */
    static String formatCounts(Map<String, Integer> counts) {
        List<String> segments = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            segments.add(entry.getKey() + " " + entry.getValue());
        }
        // An empty map prints as "none".
        return segments.isEmpty() ? "none" : String.join(", ", segments);
    }

    static String countWithNoun(int count, String noun) {
        // Only a count of exactly 1 is singular, so 0 gives "0 objects".
        return count + " " + noun + (count == 1 ? "" : "s");
    }
}
