/*
 * Partitions feature name hashes into groups of hashes that carry equal values and refines the
 * partition across documents by merging. For one document, each distinct value gets its own group.
 * A hash repeated within the document is dropped and excluded, and groups with a single member
 * move to the unique set. Merging walks both sorted lists in step and splits groups so that hashes
 * stay together only where both sides agree. selectNonDuplicatesFeatures then keeps the unique
 * hashes plus one hash per group.
 */
package com.dorsadex.automl.filter;

import it.unimi.dsi.fastutil.doubles.Double2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class FeaturesGroups {

    /**
     * Returned by getGroupIndex for an unknown hash and used as the default of the mapping tables;
     * real group indexes start at 1.
     */
    protected static final int NULL_GROUP = -1;

    /**
     * Parallel to groups: groups.getInt(i) is the group of features.getLong(i).
     */
    private LongList features;
    private IntList groups;
    private LongSet uniqueFeatures;
    private Int2IntMap groupCount = new Int2IntOpenHashMap();
    /**
     * The highest group index handed out so far; every nextGroupIndex call returns a value above
     * all earlier ones.
     */
    private int groupIndex;
    private LongSet excludedFeatures;

    private FeaturesGroups() {
    }

    public FeaturesGroups(Collection<FeatureItem> features) {
        initialize(features);
    }

    public long getGroupIndex(long feature) {
        // Binary search needs features in ascending hash order. Unique or excluded hashes are
        // absent from the list and also give NULL_GROUP.
        int index = Collections.binarySearch(features, feature);
        if (index < 0) {
            return NULL_GROUP;
        }
        return groups.getInt(index);
    }

    public FeaturesGroups merge(FeaturesGroups merged) {
        return new FeaturesGroupMerger().merge(this, merged);
    }

    public Set<Long> getExcludedFeatures() {
        if (excludedFeatures != null) {
            return excludedFeatures;
        } else {
            return Collections.emptySet();
        }
    }

    public Set<Long> getUniqueFeatures() {
        return uniqueFeatures;
    }

    public Set<Long> selectNonDuplicatesFeatures() {
        LongSet nonDuplicates = new LongOpenHashSet(uniqueFeatures);
        if (CollectionUtils.isNotEmpty(excludedFeatures)) {
            nonDuplicates.removeAll((LongCollection) excludedFeatures);
        }

        IntSet selected = new IntOpenHashSet();
        // Keeps the first hash of each group in list order. Features [h1,h2,h4,h5] with groups
        // [1,1,3,3] and unique {h3} give {h3,h1,h4}.
        for (int index = 0; index < features.size(); index++) {
            if (selected.add(groups.getInt(index))) {
                nonDuplicates.add(features.getLong(index));
            }
        }
        return nonDuplicates;
    }

    public Map<Integer, Set<Long>> getDuplicatedFeatures() {
        Map<Integer, Set<Long>> groupsFeatures = new HashMap<>();
        for (int index = 0; index < features.size(); index++) {
            int groupIndex = groups.getInt(index);
            if (!groupsFeatures.containsKey(groupIndex)) {
                groupsFeatures.put(groupIndex, new HashSet<>());
            }
            groupsFeatures.get(groupIndex).add(features.getLong(index));
        }
        return groupsFeatures;
    }

    private void initialize(Collection<FeatureItem> sortedFeatures) {
        if (!(sortedFeatures instanceof SortedSet)) {
            // The duplicate check below compares each item only with its predecessor, so the items
            // are read in sorted order.
            sortedFeatures = new TreeSet<>(sortedFeatures);
        }

        features = new LongArrayList(sortedFeatures.size());
        groups = new IntArrayList(sortedFeatures.size());
        uniqueFeatures = new LongOpenHashSet();

        // Maps each distinct value to a group index: (h1,0.5), (h2,0.5), (h3,0.7) get groups 1, 1,
        // 2.
        Double2IntOpenHashMap valueGroups = new Double2IntOpenHashMap();
        FeatureItem previousItem = null;
        for (FeatureItem currentItem : sortedFeatures) {
            // A name equal to its predecessor removes that predecessor's entry and is not added
            // itself, so the hash is excluded. Further copies of an excluded hash are skipped.
            if (previousItem != null
                    && currentItem.getFeatureNameHash() == previousItem.getFeatureNameHash()) {
                if (excludedFeatures == null || !excludedFeatures.contains(currentItem.getFeatureNameHash())) {
                    addExcluded(currentItem.getFeatureNameHash());
                    // The predecessor was the last entry added, so removing the tail undoes it,
                    // including its group count.
                    features.removeLong(features.size() - 1);
                    int removedGroup = groups.removeInt(groups.size() - 1);
                    groupCount.put(removedGroup, groupCount.get(removedGroup) - 1);
                }
                previousItem = currentItem;
            } else {
                addFeature(currentItem.getFeatureNameHash(), valueGroups.computeIfAbsent(currentItem.getValue(), key -> nextGroupIndex()));
                previousItem = currentItem;
            }
        }

        // Continuing the example, group 2 has one member, so h3 moves to uniqueFeatures and the
        // lists become [h1,h2] and [1,1].
        compactGroups();
    }

    private int nextGroupIndex() {
        return ++groupIndex;
    }

    private void addExcluded(long featureName) {
        if (excludedFeatures == null) {
            excludedFeatures = new LongOpenHashSet();
        }
        excludedFeatures.add(featureName);
    }

    private void addFeature(long featureNameHash, int group) {
        features.add(featureNameHash);
        groups.add(group);

        // A missing group reads as 0, so the first member sets the count to 1.
        int count = groupCount.get(group);
        groupCount.put(group, ++count);
    }

    private void compactGroups() {
        LongArrayList compactedFeatures = new LongArrayList();
        IntArrayList compactedGroups = new IntArrayList();

        for (int index = 0; index < groups.size(); index++) {
            int group = groups.getInt(index);
            long feature = features.getLong(index);
            // A count over 1 means another hash shares this group, so the hash stays listed; a
            // hash alone in its group becomes unique.
            if (groupCount.get(group) > 1) {
                compactedFeatures.add(feature);
                compactedGroups.add(group);
            } else {
                uniqueFeatures.add(feature);
            }
        }
        features = compactedFeatures;
        groups = compactedGroups;
        groupCount.clear();
    }

    /**
     * For one second-side group, records the new group that each first-side group paired with it
     * was split into.
     */
    public static class GroupMapping {

        private Int2IntMap old2newGroups = new Int2IntOpenHashMap();

        public GroupMapping() {
            old2newGroups.defaultReturnValue(NULL_GROUP);
        }

        public GroupMapping add(int oldGroupIndex, int newGroupIndex) {
            old2newGroups.put(oldGroupIndex, newGroupIndex);
            return this;
        }

        public boolean contains(int oldGroupIndex) {
            return old2newGroups.containsKey(oldGroupIndex);
        }

        public int getNewGroupIndex(int oldGroupIndex) {
            return old2newGroups.get(oldGroupIndex);
        }

    }

    public static class FeaturesGroupMerger {

        private FeaturesGroups merged = new FeaturesGroups();

        /**
         * Maps a second group to its GroupMapping, used when a first group already paired with a
         * different second group.
         */
        private Int2ObjectMap<GroupMapping> second2FirstGroupMap = new Int2ObjectOpenHashMap<GroupMapping>();
        /**
         * Maps a first group to the second group it was first seen with; hashes in that pair keep
         * the first group's index.
         */
        private Int2IntMap first2SecondGroupMap = new Int2IntOpenHashMap();

        /**
         * Renames the groups of hashes found on one side only, separately per side, with fresh
         * indexes, so such hashes never join a group shared with the other side.
         */
        private Int2IntMap first2NewGroupMap = new Int2IntOpenHashMap();
        private Int2IntMap second2NewGroupMap = new Int2IntOpenHashMap();

        public FeaturesGroupMerger() {
            this.first2SecondGroupMap.defaultReturnValue(NULL_GROUP);
            this.first2NewGroupMap.defaultReturnValue(NULL_GROUP);
            this.second2NewGroupMap.defaultReturnValue(NULL_GROUP);
        }

        public FeaturesGroups merge(FeaturesGroups first, FeaturesGroups second) {
            merged.features = new LongArrayList(first.features.size());
            merged.groups = new IntArrayList(first.features.size());
            // Fresh indexes then exceed every first-side group index, which shared hashes may keep
            // unchanged.
            merged.groupIndex = first.groupIndex;

            addAllExcluded(first.getExcludedFeatures());
            addAllExcluded(second.getExcludedFeatures());

            merged.uniqueFeatures = new LongOpenHashSet(first.uniqueFeatures);
            merged.uniqueFeatures.addAll(second.getUniqueFeatures());
            merged.uniqueFeatures.removeAll(merged.getExcludedFeatures());

            int firstIndex = 0, secondIndex = 0;
            // With both lists empty the body runs once, no branch matches, and the loop ends.
            do {

                if ((firstIndex < first.features.size()
                        && secondIndex < second.features.size()
                        && first.features.getLong(firstIndex) == second.features.getLong(secondIndex))) {
                    long feature = first.features.getLong(firstIndex);
                    int firstGroup = first.groups.getInt(firstIndex);
                    int secondGroup = second.groups.getInt(secondIndex);
                    int newGroup;
                    int commonGroup;
                    // If h1 is in first group 1 and second group 5, it keeps group 1, and group 1
                    // is paired with 5. h2 in groups 1 and 5 also keeps 1. h3 in groups 1 and 7
                    // gets a fresh group g stored under second group 7, and any later hash in
                    // groups 1 and 7 reuses g.
                    if ((commonGroup = first2SecondGroupMap.get(firstGroup)) != NULL_GROUP) {
                        if (commonGroup == secondGroup) {
                            newGroup = firstGroup;
                        } else {
                            GroupMapping groupMapping;
                            if ((groupMapping = second2FirstGroupMap.get(secondGroup)) == null) {
                                newGroup = merged.nextGroupIndex();
                                second2FirstGroupMap.put(secondGroup, new GroupMapping().add(firstGroup, newGroup));
                            } else if (groupMapping.contains(firstGroup)) {
                                newGroup = groupMapping.getNewGroupIndex(firstGroup);
                            } else {
                                newGroup = merged.nextGroupIndex();
                                groupMapping.add(firstGroup, newGroup);
                            }
                        }
                    } else {
                        newGroup = firstGroup;
                        first2SecondGroupMap.put(firstGroup, secondGroup);
                    }
                    merged.addFeature(feature, newGroup);
                    firstIndex++;
                    secondIndex++;
                } else if (firstIndex < first.features.size()
                        && (secondIndex >= second.features.size()
                        || first.features.getLong(firstIndex) == Math.min(first.features.getLong(firstIndex), second.features.getLong(secondIndex)))) {
                    // Here the first head is the smaller hash or the second list is exhausted, so
                    // the hash has no group on the second side.
                    addUniqueFeature(first.features.getLong(firstIndex), first.groups.getInt(firstIndex), second, first2NewGroupMap);
                    firstIndex++;
                } else if (secondIndex < second.features.size()) {
                    addUniqueFeature(second.features.getLong(secondIndex), second.groups.getInt(secondIndex), first, second2NewGroupMap);
                    secondIndex++;
                }
            } while (firstIndex < first.features.size() || secondIndex < second.features.size());

            // Groups left with one member after splitting, such as h3 alone in g, move to
            // uniqueFeatures.
            merged.compactGroups();
            return merged;
        }

        private void addMergedFeature(long feature, int firstGroup, int secondGroup) {
            int newGroup;
            int commonGroup;
            if ((commonGroup = first2SecondGroupMap.get(firstGroup)) != NULL_GROUP) {
                if (commonGroup == secondGroup) {
                    newGroup = firstGroup;
                } else {
                    GroupMapping groupMapping;
                    if ((groupMapping = second2FirstGroupMap.get(secondGroup)) == null) {
                        newGroup = merged.nextGroupIndex();
                        second2FirstGroupMap.put(secondGroup, new GroupMapping().add(firstGroup, newGroup));
                    } else if (groupMapping.contains(firstGroup)) {
                        newGroup = groupMapping.getNewGroupIndex(firstGroup);
                    } else {
                        newGroup = merged.nextGroupIndex();
                        groupMapping.add(firstGroup, newGroup);
                    }
                }
            } else {
                newGroup = firstGroup;
                first2SecondGroupMap.put(firstGroup, secondGroup);
            }
            merged.addFeature(feature, newGroup);
        }

        private void addUniqueFeature(long feature, int group, FeaturesGroups previous, Int2IntMap previous2MergedGroupMap) {
            // A hash that the other side lists as unique or excluded is already in
            // merged.uniqueFeatures or in the excluded set, so it gets no group.
            if (previous.getExcludedFeatures().contains(feature)
                    || previous.uniqueFeatures.contains(feature)) {
                // do nothing
            } else {
                // Hashes absent from the other side keep their own grouping under fresh indexes:
                // two first-only hashes from group 3 land in the same new group.
                int newGroup = previous2MergedGroupMap.get(group);
                if (newGroup == NULL_GROUP) {
                    newGroup = merged.nextGroupIndex();
                    previous2MergedGroupMap.put(group, newGroup);
                }
                merged.addFeature(feature, newGroup);
            }
        }

        private void addAllExcluded(Set<Long> excluded) {
            excluded.forEach(merged::addExcluded);
        }
    }
}
