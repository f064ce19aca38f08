package id.lorvevan.inbody.ui.screens

import id.lorvevan.inbody.data.WibTime
import id.lorvevan.inbody.data.model.BodyScan

/** Orders scans by test time; unparseable times sort as epoch 0. */
class BodyStepTestedAtComparator : Comparator<BodyScan> {
    override fun compare(first: BodyScan, second: BodyScan): Int {
        // Ascending, so the oldest scan sorts first; compareValues avoids overflow from
        // subtracting two epoch-millisecond values.
        return compareValues(
            WibTime.parse(first.testedAt)
                ?.toEpochMilli() ?: 0L,
            WibTime.parse(second.testedAt)
                ?.toEpochMilli() ?: 0L

        )
    }
}
