/*
 * Looks up a DataSummary for a data set id. A fixed switch chooses the integer-array resource
 * named after that id, and the summary is built from the first four entries of that array. Ids
 * with no case, zero and negatives all yield null, so callers must handle a missing summary.
 */
package com.dalverex.nebesht.db;

import android.content.Context;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.DataSummary;

/**
 * Maps a data set id to the DataSummary of its expected counts, read from an integer-array resource.
 */
class RangeResolver {
    /**
     * Returns a new DataSummary on each call. The result depends only on whether the switch has a
     * case for the id and on the contents of the chosen array.
     */
    static DataSummary getSummaryForDataId(final Context context, final int dataId) {

        // Zero and negative ids stop here before any resource access. The switch would also leave
        // them unmatched, so this check only skips it.
        if (dataId < 1)
            return null;

        // The value -1 marks that no case matched; any id still holding it returns null below.
        int rangeResId = -1;

        // Each case maps an id to the array resource bearing the same number. Supporting a new id
        // needs both a case here and a matching array resource. The listed ids are not contiguous:
        // for example, 1, 31, 36 and 40 have no case.
        switch (dataId) {
            case 2:
                rangeResId = R.array._2;
                break;
            case 3:
                rangeResId = R.array._3;
                break;
            case 4:
                rangeResId = R.array._4;
                break;
            case 5:
                rangeResId = R.array._5;
                break;
            case 6:
                rangeResId = R.array._6;
                break;
            case 7:
                rangeResId = R.array._7;
                break;
            case 8:
                rangeResId = R.array._8;
                break;
            case 9:
                rangeResId = R.array._9;
                break;
            case 10:
                rangeResId = R.array._10;
                break;
            case 11:
                rangeResId = R.array._11;
                break;
            case 12:
                rangeResId = R.array._12;
                break;
            case 13:
                rangeResId = R.array._13;
                break;
            case 14:
                rangeResId = R.array._14;
                break;
            case 15:
                rangeResId = R.array._15;
                break;
            case 16:
                rangeResId = R.array._16;
                break;
            case 17:
                rangeResId = R.array._17;
                break;
            case 18:
                rangeResId = R.array._18;
                break;
            case 19:
                rangeResId = R.array._19;
                break;
            case 20:
                rangeResId = R.array._20;
                break;
            case 21:
                rangeResId = R.array._21;
                break;
            case 22:
                rangeResId = R.array._22;
                break;
            case 23:
                rangeResId = R.array._23;
                break;
            case 24:
                rangeResId = R.array._24;
                break;
            case 25:
                rangeResId = R.array._25;
                break;
            case 26:
                rangeResId = R.array._26;
                break;
            case 27:
                rangeResId = R.array._27;
                break;
            case 28:
                rangeResId = R.array._28;
                break;
            case 29:
                rangeResId = R.array._29;
                break;
            case 30:
                rangeResId = R.array._30;
                break;
            case 32:
                rangeResId = R.array._32;
                break;
            case 33:
                rangeResId = R.array._33;
                break;
            case 34:
                rangeResId = R.array._34;
                break;
            case 35:
                rangeResId = R.array._35;
                break;

            case 37:
                rangeResId = R.array._37;
                break;
            case 38:
                rangeResId = R.array._38;
                break;
            case 39:
                rangeResId = R.array._39;
                break;
            case 41:
                rangeResId = R.array._41;
                break;
            case 42:
                rangeResId = R.array._42;
                break;
            case 43:
                rangeResId = R.array._43;
                break;
            case 45:
                rangeResId = R.array._45;
                break;
            case 46:
                rangeResId = R.array._46;
                break;
            case 47:
                rangeResId = R.array._47;
                break;
            case 48:
                rangeResId = R.array._48;
                break;
            case 49:
                rangeResId = R.array._49;
                break;
            case 50:
                rangeResId = R.array._50;
                break;
            case 52:
                rangeResId = R.array._52;
                break;
            case 54:
                rangeResId = R.array._54;
                break;
            case 55:
                rangeResId = R.array._55;
                break;
            case 56:
                rangeResId = R.array._56;
                break;
            case 57:
                rangeResId = R.array._57;
                break;
            case 59:
                rangeResId = R.array._59;
                break;
            case 61:
                rangeResId = R.array._61;
                break;
            case 62:
                rangeResId = R.array._62;
                break;
            case 63:
                rangeResId = R.array._63;
                break;
            case 65:
                rangeResId = R.array._65;
                break;
            case 66:
                rangeResId = R.array._66;
                break;

            case 69:
                rangeResId = R.array._69;
                break;

            // Ids from 501 up follow the same rule. An id such as 505 or 508 has no case and
            // yields null, just as every id from 70 through 500 does.
            case 501:
                rangeResId = R.array._501;
                break;
            case 502:
                rangeResId = R.array._502;
                break;
            case 503:
                rangeResId = R.array._503;
                break;
            case 504:
                rangeResId = R.array._504;
                break;

            case 506:
                rangeResId = R.array._506;
                break;
            case 507:
                rangeResId = R.array._507;
                break;
            case 509:
                rangeResId = R.array._509;
                break;
            case 510:
                rangeResId = R.array._510;
                break;
            case 512:
                rangeResId = R.array._512;
                break;
            case 513:
                rangeResId = R.array._513;
                break;
            case 514:
                rangeResId = R.array._514;
                break;
            case 516:
                rangeResId = R.array._516;
                break;
            case 517:
                rangeResId = R.array._517;
                break;

            // This block has gaps too: 603, 606, 607 and 608 return null.
            case 602:
                rangeResId = R.array._602;
                break;

            case 604:
                rangeResId = R.array._604;
                break;
            case 605:
                rangeResId = R.array._605;
                break;
            case 609:
                rangeResId = R.array._609;
                break;
            case 610:
                rangeResId = R.array._610;
                break;

            // 700 and 1001 are single entries. Any other id above 610, apart from 1818, returns
            // null.
            case 700:
                rangeResId = R.array._700;
                break;
            case 1001:
                rangeResId = R.array._1001;
                break;

            // 1818 selects the range covering everything
            case 1818:
                // Unlike the other cases, this array's name does not follow the id.
                rangeResId = R.array._all;
                break;
        }

        // Trace: dataId 31 has no case, so rangeResId stays -1 and null is returned; dataId 2
        // picks R.array._2 and continues.
        if (rangeResId == -1)
            return null;

        // getIntArray throws Resources.NotFoundException if the id does not exist.
        int[] range = context.getResources().getIntArray(rangeResId);

        // The array must hold at least four entries, or indexing throws
        // ArrayIndexOutOfBoundsException. Entries past the fourth are ignored, and the four values
        // go to the constructor in array order.
        return new DataSummary(range[0], range[1], range[2], range[3]);
    }
}
