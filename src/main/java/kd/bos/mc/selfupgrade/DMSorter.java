/*
 * Groups deployment modules into ordered upgrade batches by name prefix. The order is
 * bos-kddm-core, then bos-core, bos-open and bos-base, then every other bos module, then mc
 * modules. segmentSort filters each batch and sorts it by name. Empty batches are dropped, and a
 * module matching none of the prefixes appears in no batch.
 */
package kd.bos.mc.selfupgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.mc.selfupgrade.model.vo.DM;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * DM 排序
 *
 */
public class DMSorter {

    /**
     * 注意：分段是按添加顺序排列的
     */
    public List<List<DM>> sort(List<DM> dms) {
        List<List<DM>> allSegDms = new ArrayList<>();
        allSegDms.add(this.segmentSort(dms, "bos-kddm-core", StringUtils.EMPTY));
        allSegDms.add(this.segmentSort(dms, "bos-core", StringUtils.EMPTY));
        allSegDms.add(this.segmentSort(dms, "bos-open", StringUtils.EMPTY));
        allSegDms.add(this.segmentSort(dms, "bos-base", StringUtils.EMPTY));
        allSegDms.add(this.segmentSort(
                dms,
                "bos",
                "bos-kddm-core,bos-core,bos-open,bos-base"));
        // A name starting with mc cannot start with bos, so this batch is simply every mc module.
        allSegDms.add(this.segmentSort(dms, "mc", "bos"));
        // Removing empty batches closes the gaps, so a batch's index does not identify its prefix.
        allSegDms.removeIf(List::isEmpty);
        return allSegDms;
    }

    /**
     * 根据需求将 DMS 进行分段处理
     */
    private List<DM> segmentSort(
            List<DM> dms, String includePrefixes, String excludePrefixes) {
        List<DM> segDms = new ArrayList<>();
        // An empty include string takes every module; an empty exclude string removes nothing.
        String[] includeArr = StringUtils.isNotEmpty(includePrefixes) ? includePrefixes.split(",") : new String[0];
        String[] excludeArr = StringUtils.isNotEmpty(excludePrefixes) ? excludePrefixes.split(",") : new String[0];
        for (final DM dm : dms) {
            if (ArrayUtils.isNotEmpty(includeArr)) {
                for (final String prefix : includeArr) {
                    // A module is added once per matching include prefix, so two overlapping
                    // prefixes in one call would add it twice.
                    if (dm.getName().startsWith(prefix)) {
                        segDms.add(dm);
                    }
                }
            } else {
                segDms.add(dm);
            }
        }
        // Exclusion runs after inclusion: in the bos batch, bos-core-x is first taken by prefix
        // bos and then removed by prefix bos-core.
        if (ArrayUtils.isNotEmpty(excludeArr)) {
            for (final String prefix : excludeArr) {
                segDms.removeIf(dm -> dm.getName().startsWith(prefix));
            }
        }
        // Names are in lexical order within a batch.
        segDms.sort(Comparator.comparing(DM::getName));
        return segDms;
    }
}
