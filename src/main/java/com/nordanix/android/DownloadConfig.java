/*
 * Static download tables indexed by one variant number from 0 to 11. The two URL key arrays,
 * resolutionKinds, packFileNames and packFileSizes each have twelve entries, and entries at the
 * same index describe the same variant. Within a variant, packFileNames and packFileSizes are
 * paired again by position, so the j-th size belongs to the j-th file name. The remaining arrays
 * are null, so any reader must test them before indexing.
 */
package com.nordanix.android;

public class DownloadConfig {
   /**
    * Null, like the four size and offset arrays, so indexing it throws NullPointerException rather
    * than yielding an empty value.
    */
   public static final String[] packNames = null;
   public static final long[] fileSizesLow = null;
   public static final long[] fileSizesHigh = null;
   /**
    * Key strings for the special file, one per variant, in the same suffix order as
    * primaryFileUrls; index 4 in both arrays names the WVGA entry with the ATITC suffix.
    */
   public static final String[] specialFileUrls = new String[] {
      "Glu-Special-File-URL-HVGA",
      "Glu-Special-File-URL-WVGA",
      "Glu-Special-File-URL-DVGA",
      "Glu-Special-File-URL-HVGA-ATITC",
      "Glu-Special-File-URL-WVGA-ATITC",
      "Glu-Special-File-URL-DVGA-ATITC",
      "Glu-Special-File-URL-HVGA-DXTC",
      "Glu-Special-File-URL-WVGA-DXTC",
      "Glu-Special-File-URL-DVGA-DXTC",
      "Glu-Special-File-URL-HVGA-PVRTC",
      "Glu-Special-File-URL-WVGA-PVRTC",
      "Glu-Special-File-URL-DVGA-PVRTC",
   };
   /**
    * Primary file keys in four groups of three. Each group repeats HVGA, WVGA and DVGA, and each
    * group after the first adds one suffix: ATITC, DXTC or PVRTC.
    */
   public static final String[] primaryFileUrls = new String[] {
      "Glu-Primary-File-URL-HVGA",
      "Glu-Primary-File-URL-WVGA",
      "Glu-Primary-File-URL-DVGA",
      "Glu-Primary-File-URL-HVGA-ATITC",
      "Glu-Primary-File-URL-WVGA-ATITC",
      "Glu-Primary-File-URL-DVGA-ATITC",
      "Glu-Primary-File-URL-HVGA-DXTC",
      "Glu-Primary-File-URL-WVGA-DXTC",
      "Glu-Primary-File-URL-DVGA-DXTC",
      "Glu-Primary-File-URL-HVGA-PVRTC",
      "Glu-Primary-File-URL-WVGA-PVRTC",
      "Glu-Primary-File-URL-DVGA-PVRTC",
   };
   /**
    * Resolution kind per variant, equal to index % 3, so it follows the HVGA, WVGA, DVGA order of
    * the key strings; for example, index 7 gives 7 % 3 = 1, the WVGA entry with the DXTC suffix.
    */
   public static final int[] resolutionKinds = new int[] {
      0,
      1,
      2,
      0,
      1,
      2,
      0,
      1,
      2,
      0,
      1,
      2,
   };
   /**
    * Also null; reading an offset from either array throws NullPointerException.
    */
   public static final long[] fileOffsetsLow = null;
   public static final long[] fileOffsetsHigh = null;
   /**
    * File lists per variant. Rows that share a resolution kind are identical: rows 0, 3, 6 and 9
    * list the 19 hvga files, rows 1, 4, 7 and 10 the 21 wvga files, and rows 2, 5, 8 and 11 the 19
    * xga files. Each row holds the packs, one packTOC .dat file and the same eight audio and video
    * files. The wvga rows are in string order, so pack10 and pack11 come before pack1.
    */
   public static final String[][] packFileNames = new String[][] {
      new String[] {"pack0_core_hvga.big","pack1_hvga.big","pack2_hvga.big","pack3_hvga.big","pack4_hvga.big","pack5_hvga.big","pack6_hvga.big","pack7_hvga.big","pack8_hvga.big","pack9_hvga.big","packTOC_hvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_wvga.big","pack10_wvga.big","pack11_wvga.big","pack1_wvga.big","pack2_wvga.big","pack3_wvga.big","pack4_wvga.big","pack5_wvga.big","pack6_wvga.big","pack7_wvga.big","pack8_wvga.big","pack9_wvga.big","packTOC_wvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_xga.big","pack1_xga.big","pack2_xga.big","pack3_xga.big","pack4_xga.big","pack5_xga.big","pack6_xga.big","pack7_xga.big","pack8_xga.big","pack9_xga.big","packTOC_xga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_hvga.big","pack1_hvga.big","pack2_hvga.big","pack3_hvga.big","pack4_hvga.big","pack5_hvga.big","pack6_hvga.big","pack7_hvga.big","pack8_hvga.big","pack9_hvga.big","packTOC_hvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_wvga.big","pack10_wvga.big","pack11_wvga.big","pack1_wvga.big","pack2_wvga.big","pack3_wvga.big","pack4_wvga.big","pack5_wvga.big","pack6_wvga.big","pack7_wvga.big","pack8_wvga.big","pack9_wvga.big","packTOC_wvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_xga.big","pack1_xga.big","pack2_xga.big","pack3_xga.big","pack4_xga.big","pack5_xga.big","pack6_xga.big","pack7_xga.big","pack8_xga.big","pack9_xga.big","packTOC_xga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_hvga.big","pack1_hvga.big","pack2_hvga.big","pack3_hvga.big","pack4_hvga.big","pack5_hvga.big","pack6_hvga.big","pack7_hvga.big","pack8_hvga.big","pack9_hvga.big","packTOC_hvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_wvga.big","pack10_wvga.big","pack11_wvga.big","pack1_wvga.big","pack2_wvga.big","pack3_wvga.big","pack4_wvga.big","pack5_wvga.big","pack6_wvga.big","pack7_wvga.big","pack8_wvga.big","pack9_wvga.big","packTOC_wvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_xga.big","pack1_xga.big","pack2_xga.big","pack3_xga.big","pack4_xga.big","pack5_xga.big","pack6_xga.big","pack7_xga.big","pack8_xga.big","pack9_xga.big","packTOC_xga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_hvga.big","pack1_hvga.big","pack2_hvga.big","pack3_hvga.big","pack4_hvga.big","pack5_hvga.big","pack6_hvga.big","pack7_hvga.big","pack8_hvga.big","pack9_hvga.big","packTOC_hvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_wvga.big","pack10_wvga.big","pack11_wvga.big","pack1_wvga.big","pack2_wvga.big","pack3_wvga.big","pack4_wvga.big","pack5_wvga.big","pack6_wvga.big","pack7_wvga.big","pack8_wvga.big","pack9_wvga.big","packTOC_wvga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
      new String[] {"pack0_core_xga.big","pack1_xga.big","pack2_xga.big","pack3_xga.big","pack4_xga.big","pack5_xga.big","pack6_xga.big","pack7_xga.big","pack8_xga.big","pack9_xga.big","packTOC_xga.dat","1.mp3","2.mp3","3.mp3","4.mp3","5.mp3","6.mp3","game_0.mp3","Gman_intro.3gp"},
   };
   /**
    * Byte sizes that match packFileNames entry by entry, with row lengths 19, 21 and 19 repeating
    * like the names; for example, row 1 position 0 is 16532893 for pack0_core_wvga.big and
    * position 12 is 391 for packTOC_wvga.dat. The last eight values are the same in every row, as
    * the shared media files are. Adding or reordering a file in one table without the other shifts
    * every later size onto the wrong name.
    */
   public static final int[][] packFileSizes = new int[][] {
      new int[] {8991443,14220126,4701987,828466,3361321,9388019,4166401,8164507,5451164,6597454,325,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {16532893,972972,1618910,16915156,4794478,1615940,15753986,10159991,4579861,8247615,6477129,7325954,391,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {19178492,16915155,4962530,2354058,15753985,10159987,4579860,8357346,6477128,7483070,315,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {8991443,14220126,4701987,828466,3361321,9388019,4166401,8164507,5451164,6597454,325,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {16532893,972972,1618910,16915156,4794478,1615940,15753986,10159991,4579861,8247615,6477129,7325954,391,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {19178492,16915155,4962530,2354058,15753985,10159987,4579860,8357346,6477128,7483070,315,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {8991443,14220126,4701987,828466,3361321,9388019,4166401,8164507,5451164,6597454,325,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {16532893,972972,1618910,16915156,4794478,1615940,15753986,10159991,4579861,8247615,6477129,7325954,391,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {19178492,16915155,4962530,2354058,15753985,10159987,4579860,8357346,6477128,7483070,315,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {8991443,14220126,4701987,828466,3361321,9388019,4166401,8164507,5451164,6597454,325,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {16532893,972972,1618910,16915156,4794478,1615940,15753986,10159991,4579861,8247615,6477129,7325954,391,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
      new int[] {19178492,16915155,4962530,2354058,15753985,10159987,4579860,8357346,6477128,7483070,315,2224065,1788656,1852290,1516878,1870471,1758249,2095488,1160768},
   };
}
