/*
 * Keeps a ring of up to 600 queued draw commands in parallel per-slot arrays: rounded rectangles,
 * rectangles, arcs, text, clipped text and image regions. It also holds the images those commands
 * draw from. Each queue method writes its fields at queueHead, the shape and image ones only when
 * isOnScreen accepts the box for the current MapScene camera, and advanceQueue then records that
 * slot in queueOrder and moves the head on, wrapping at 600. drawEffect later turns one slot back
 * into Graphics calls after subtracting the camera offset, and image slots go through
 * drawImageRegion. drawImageRegion takes its image from a lazily loaded PNG in imageCache, a frame
 * read by loadImageMap from /imgMapPackage.dat, or bigImageCache. rectsOverlap and hasTileFlag are
 * small stand-alone geometry and bit helpers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the queue, the per-slot arrays and the image caches are one shared
 * state for all callers, and nothing here guards against calls from more than one thread.
 */
public final class EffectImages {
    public static final short EFFECT_10 = 10;
    public static final short EFFECT_11 = 11;
    public static final short EFFECT_12 = 12;
    public static final short EFFECT_13 = 13;
    public static final short EFFECT_14 = 14;
    public static final short EFFECT_15 = 15;
    public static final short EFFECT_16 = 16;
    public static final short EFFECT_17 = 17;
    public static final short EFFECT_18 = 18;
    public static final short EFFECT_19 = 19;
    public static final short EFFECT_20 = 20;
    public static final short EFFECT_21 = 21;
    public static final short EFFECT_22 = 22;
    public static final short EFFECT_23 = 23;
    public static final short EFFECT_24 = 24;
    public static final short EFFECT_25 = 25;
    public static final short EFFECT_26 = 26;
    public static final short EFFECT_27 = 27;
    public static final short EFFECT_28 = 28;
    public static final short EFFECT_29 = 29;
    public static final short EFFECT_30 = 30;
    public static final short EFFECT_31 = 31;
    public static final short EFFECT_32 = 32;
    public static final short EFFECT_33 = 33;
    public static final short EFFECT_306 = 306;
    public static final short EFFECT_60 = 60;
    public static final short EFFECT_61 = 61;
    public static final short EFFECT_62 = 62;
    public static final short EFFECT_63 = 63;
    public static final short EFFECT_64 = 64;
    public static final short EFFECT_65 = 65;
    public static final short EFFECT_66 = 66;
    public static final short EFFECT_67 = 67;
    public static final short EFFECT_68 = 68;
    public static final short EFFECT_69 = 69;
    public static final short EFFECT_70 = 70;
    public static final short EFFECT_71 = 71;
    public static final short EFFECT_72 = 72;
    public static final short EFFECT_73 = 73;
    public static final short EFFECT_74 = 74;
    public static final short EFFECT_75 = 75;
    public static final short EFFECT_76 = 76;
    public static final short EFFECT_77 = 77;
    public static final short EFFECT_78 = 78;
    public static final short EFFECT_79 = 79;
    public static final short EFFECT_80 = 80;
    public static final short EFFECT_81 = 81;
    public static final short EFFECT_82 = 82;
    public static final short EFFECT_83 = 83;
    public static final short EFFECT_84 = 84;
    public static final short EFFECT_85 = 85;
    public static final short EFFECT_34 = 34;
    public static final short EFFECT_35 = 35;
    public static final short EFFECT_36 = 36;
    public static final short EFFECT_37 = 37;
    public static final short EFFECT_38 = 38;
    public static final short EFFECT_39 = 39;
    public static final short EFFECT_40 = 40;
    public static final short EFFECT_41 = 41;
    public static final short EFFECT_42 = 42;
    public static final short EFFECT_43 = 43;
    public static final short EFFECT_44 = 44;
    public static final short EFFECT_45 = 45;
    public static final short EFFECT_46 = 46;
    public static final short EFFECT_47 = 47;
    public static final short EFFECT_48 = 48;
    public static final short EFFECT_49 = 49;
    public static final short EFFECT_50 = 50;
    public static final short EFFECT_51 = 51;
    public static final short EFFECT_52 = 52;
    public static final short EFFECT_53 = 53;
    public static final short EFFECT_54 = 54;
    public static final short EFFECT_55 = 55;
    public static final short EFFECT_56 = 56;
    public static final short EFFECT_57 = 57;
    public static final short EFFECT_58 = 58;
    public static final short EFFECT_59 = 59;
    public static final short EFFECT_195 = 195;
    public static final short EFFECT_112 = 112;
    public static final short EFFECT_113 = 113;
    public static final short EFFECT_114 = 114;
    public static final short EFFECT_115 = 115;
    public static final short EFFECT_116 = 116;
    public static final short EFFECT_117 = 117;
    public static final short EFFECT_118 = 118;
    public static final short EFFECT_119 = 119;
    public static final short EFFECT_120 = 120;
    public static final short EFFECT_121 = 121;
    public static final short EFFECT_122 = 122;
    public static final short EFFECT_123 = 123;
    public static final short EFFECT_124 = 124;
    public static final short EFFECT_125 = 125;
    public static final short EFFECT_126 = 126;
    public static final short EFFECT_127 = 127;
    public static final short EFFECT_128 = 128;
    public static final short EFFECT_129 = 129;
    public static final short EFFECT_130 = 130;
    public static final short EFFECT_131 = 131;
    public static final short EFFECT_132 = 132;
    public static final short EFFECT_133 = 133;
    public static final short EFFECT_134 = 134;
    public static final short EFFECT_135 = 135;
    public static final short EFFECT_136 = 136;
    public static final short EFFECT_137 = 137;
    public static final short EFFECT_86 = 86;
    public static final short EFFECT_87 = 87;
    public static final short EFFECT_88 = 88;
    public static final short EFFECT_89 = 89;
    public static final short EFFECT_90 = 90;
    public static final short EFFECT_91 = 91;
    public static final short EFFECT_92 = 92;
    public static final short EFFECT_93 = 93;
    public static final short EFFECT_94 = 94;
    public static final short EFFECT_95 = 95;
    public static final short EFFECT_96 = 96;
    public static final short EFFECT_97 = 97;
    public static final short EFFECT_98 = 98;
    public static final short EFFECT_99 = 99;
    public static final short EFFECT_100 = 100;
    public static final short EFFECT_101 = 101;
    public static final short EFFECT_102 = 102;
    public static final short EFFECT_103 = 103;
    public static final short EFFECT_104 = 104;
    public static final short EFFECT_105 = 105;
    public static final short EFFECT_106 = 106;
    public static final short EFFECT_107 = 107;
    public static final short EFFECT_108 = 108;
    public static final short EFFECT_109 = 109;
    public static final short EFFECT_110 = 110;
    public static final short EFFECT_111 = 111;
    public static final short EFFECT_164 = 164;
    public static final short EFFECT_165 = 165;
    public static final short EFFECT_166 = 166;
    public static final short EFFECT_167 = 167;
    public static final short EFFECT_168 = 168;
    public static final short EFFECT_169 = 169;
    public static final short EFFECT_170 = 170;
    public static final short EFFECT_171 = 171;
    public static final short EFFECT_172 = 172;
    public static final short EFFECT_173 = 173;
    public static final short EFFECT_174 = 174;
    public static final short EFFECT_175 = 175;
    public static final short EFFECT_176 = 176;
    public static final short EFFECT_177 = 177;
    public static final short EFFECT_178 = 178;
    public static final short EFFECT_179 = 179;
    public static final short EFFECT_180 = 180;
    public static final short EFFECT_181 = 181;
    public static final short EFFECT_182 = 182;
    public static final short EFFECT_183 = 183;
    public static final short EFFECT_184 = 184;
    public static final short EFFECT_185 = 185;
    public static final short EFFECT_186 = 186;
    public static final short EFFECT_187 = 187;
    public static final short EFFECT_188 = 188;
    public static final short EFFECT_189 = 189;
    public static final short EFFECT_138 = 138;
    public static final short EFFECT_139 = 139;
    public static final short EFFECT_140 = 140;
    public static final short EFFECT_141 = 141;
    public static final short EFFECT_142 = 142;
    public static final short EFFECT_143 = 143;
    public static final short EFFECT_144 = 144;
    public static final short EFFECT_145 = 145;
    public static final short EFFECT_146 = 146;
    public static final short EFFECT_147 = 147;
    public static final short EFFECT_148 = 148;
    public static final short EFFECT_149 = 149;
    public static final short EFFECT_150 = 150;
    public static final short EFFECT_151 = 151;
    public static final short EFFECT_152 = 152;
    public static final short EFFECT_153 = 153;
    public static final short EFFECT_154 = 154;
    public static final short EFFECT_155 = 155;
    public static final short EFFECT_156 = 156;
    public static final short EFFECT_157 = 157;
    public static final short EFFECT_158 = 158;
    public static final short EFFECT_159 = 159;
    public static final short EFFECT_160 = 160;
    public static final short EFFECT_161 = 161;
    public static final short EFFECT_162 = 162;
    public static final short EFFECT_163 = 163;
    public static final short EFFECT_216 = 216;
    public static final short EFFECT_217 = 217;
    public static final short EFFECT_218 = 218;
    public static final short EFFECT_219 = 219;
    public static final short EFFECT_220 = 220;
    public static final short EFFECT_221 = 221;
    public static final short EFFECT_222 = 222;
    public static final short EFFECT_223 = 223;
    public static final short EFFECT_224 = 224;
    public static final short EFFECT_225 = 225;
    public static final short EFFECT_226 = 226;
    public static final short EFFECT_227 = 227;
    public static final short EFFECT_228 = 228;
    public static final short EFFECT_229 = 229;
    public static final short EFFECT_230 = 230;
    public static final short EFFECT_231 = 231;
    public static final short EFFECT_232 = 232;
    public static final short EFFECT_233 = 233;
    public static final short EFFECT_234 = 234;
    public static final short EFFECT_235 = 235;
    public static final short EFFECT_236 = 236;
    public static final short EFFECT_237 = 237;
    public static final short EFFECT_238 = 238;
    public static final short EFFECT_239 = 239;
    public static final short EFFECT_240 = 240;
    public static final short EFFECT_241 = 241;
    public static final short EFFECT_190 = 190;
    public static final short EFFECT_191 = 191;
    public static final short EFFECT_192 = 192;
    public static final short EFFECT_193 = 193;
    public static final short EFFECT_194 = 194;
    public static final short EFFECT_196 = 196;
    public static final short EFFECT_197 = 197;
    /**
     * Capacity of the ring. Every per-slot array below and queueOrder are sized from it.
     */
    public static final int EFFECT_QUEUE_SIZE = 600;
    public static final short EFFECT_198 = 198;
    public static final short EFFECT_199 = 199;
    public static final short EFFECT_200 = 200;
    public static final short EFFECT_201 = 201;
    public static final short EFFECT_202 = 202;
    public static final short EFFECT_203 = 203;
    public static final short EFFECT_204 = 204;
    public static final short EFFECT_205 = 205;
    public static final short EFFECT_206 = 206;
    public static final short EFFECT_207 = 207;
    public static final short EFFECT_208 = 208;
    public static final short EFFECT_209 = 209;
    public static final short EFFECT_210 = 210;
    public static final short EFFECT_211 = 211;
    public static final short EFFECT_212 = 212;
    public static final short EFFECT_213 = 213;
    public static final short EFFECT_214 = 214;
    public static final short EFFECT_215 = 215;
    public static final short EFFECT_268 = 268;
    public static final short EFFECT_269 = 269;
    public static final short EFFECT_270 = 270;
    public static final short EFFECT_271 = 271;
    public static final short EFFECT_272 = 272;
    public static final short EFFECT_273 = 273;
    public static final short EFFECT_274 = 274;
    public static final short EFFECT_275 = 275;
    public static final short EFFECT_276 = 276;
    public static final short EFFECT_277 = 277;
    public static final short EFFECT_278 = 278;
    public static final short EFFECT_279 = 279;
    public static final short EFFECT_280 = 280;
    public static final short EFFECT_281 = 281;
    public static final short EFFECT_282 = 282;
    public static final short EFFECT_283 = 283;
    public static final short EFFECT_284 = 284;
    public static final short EFFECT_285 = 285;
    public static final short EFFECT_286 = 286;
    public static final short EFFECT_287 = 287;
    public static final short EFFECT_288 = 288;
    public static final short EFFECT_289 = 289;
    public static final short EFFECT_290 = 290;
    public static final short EFFECT_291 = 291;
    public static final short EFFECT_292 = 292;
    public static final short EFFECT_293 = 293;
    public static final short EFFECT_242 = 242;
    public static final short EFFECT_243 = 243;
    public static final short EFFECT_244 = 244;
    public static final short EFFECT_245 = 245;
    public static final short EFFECT_246 = 246;
    public static final short EFFECT_247 = 247;
    public static final short EFFECT_248 = 248;
    public static final short EFFECT_249 = 249;
    public static final short EFFECT_250 = 250;
    public static final short EFFECT_251 = 251;
    public static final short EFFECT_252 = 252;
    public static final short EFFECT_253 = 253;
    public static final short EFFECT_254 = 254;
    public static final short EFFECT_255 = 255;
    public static final short EFFECT_256 = 256;
    public static final short EFFECT_257 = 257;
    public static final short EFFECT_258 = 258;
    public static final short EFFECT_259 = 259;
    public static final short EFFECT_260 = 260;
    public static final short EFFECT_261 = 261;
    public static final short EFFECT_262 = 262;
    public static final short EFFECT_263 = 263;
    public static final short EFFECT_264 = 264;
    public static final short EFFECT_265 = 265;
    public static final short EFFECT_266 = 266;
    public static final short EFFECT_267 = 267;
    public static final short EFFECT_322 = 322;
    public static final short EFFECT_323 = 323;
    public static final short EFFECT_324 = 324;
    public static final short EFFECT_325 = 325;

    /**
     * These are MIDP Graphics anchor combinations: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 33 is
     * BOTTOM|HCENTER. isOnScreen and drawEffect test for exactly these values.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_BOTTOM_HCENTER = 33;

    /**
     * Values of effectType that drawEffect draws as shapes: KIND_0 a rounded rectangle, KIND_1 a
     * rectangle, KIND_2 an arc. KIND_3 matches no case and draws nothing.
     */
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;

    /**
     * MODE_4, MODE_5 and MODE_6 are the effectType values for plain text, an image region and text
     * drawn inside its own clip. MODE_0..MODE_3 share their values with KIND_0..KIND_3.
     */
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    public static final byte MODE_6 = 6;
    public static final short EFFECT_294 = 294;
    public static final short EFFECT_295 = 295;
    public static final short EFFECT_296 = 296;
    public static final short EFFECT_297 = 297;
    public static final short EFFECT_298 = 298;
    public static final short EFFECT_299 = 299;
    public static final short EFFECT_300 = 300;
    public static final short EFFECT_301 = 301;
    public static final short EFFECT_302 = 302;
    public static final short EFFECT_303 = 303;
    public static final short EFFECT_304 = 304;
    public static final short EFFECT_305 = 305;
    public static final short EFFECT_307 = 307;
    public static final short EFFECT_309 = 309;
    public static final short EFFECT_310 = 310;
    public static final short EFFECT_311 = 311;
    public static final short EFFECT_312 = 312;
    public static final short EFFECT_313 = 313;
    public static final short EFFECT_314 = 314;
    public static final short EFFECT_315 = 315;
    public static final short EFFECT_316 = 316;
    public static final short EFFECT_317 = 317;
    public static final short EFFECT_318 = 318;
    public static final short EFFECT_319 = 319;
    public static final short EFFECT_320 = 320;
    public static final short EFFECT_321 = 321;
    public static final byte MODE_15 = 15;
    public static final short EFFECT_308 = 308;
    /**
     * Dividing line in drawImageRegion: image ids below 400 are positions in imageNames, and
     * larger ids are split by this value into a sheet index and a frame index.
     */
    public static final int TILE_BANK_SIZE = 400;

    public static final short SLOT_0 = 0;
    public static final short SLOT_1 = 1;
    public static final short SLOT_2 = 2;
    public static final short SLOT_3 = 3;
    public static final short SLOT_4 = 4;
    public static final short SLOT_5 = 5;
    public static final short SLOT_6 = 6;
    public static final short SLOT_7 = 7;
    public static final short SLOT_8 = 8;
    public static final short SLOT_9 = 9;

    /**
     * The position of a name here is its image id for getImage and releaseImage, and it is loaded
     * from /images/<name>.png. Inserting or removing a name shifts the id of every later entry, so
     * new names go at the end.
     */
    public static final String[] imageNames = new String[]{"0", "1", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "2", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "3", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "4", "40", "41", "42", "43", "44", "45", "46", "5", "6", "7", "8", "9", "acticon", "areaName", "arrow", "arrow2", "arrow3", "bbg1", "bbg2", "bbg3", "bbg4", "bbg5", "bg", "bgcloud", "bgfire", "bgfire2", "bglight", "bmenu", "bomb", "bossinjure", "bottom", "boxFlash", "buff", "chuzhan", "corner", "corner2", "cp", "deck", "deck01", "deck02", "deck03", "deck04", "deck05", "deck06", "deck07", "deck08", "deck09", "deck10", "deck11", "deck12", "deck13", "deck14", "deck15", "deck16", "deck17", "deck18", "deck19", "deck20", "deck21", "deck22", "deck23", "deck24", "deck25", "deck26", "deck27", "deck28", "deck29", "deck30", "deck31", "deck32", "deck33", "deck34", "deck35", "deck36", "deck37", "deck38", "deck39", "eff0", "eff1", "eff10", "eff11", "eff12", "eff13", "eff14", "eff15", "eff16", "eff17", "eff18", "eff19", "eff2", "eff20", "eff21", "eff22", "eff23", "eff24", "eff25", "eff26", "eff27", "eff28", "eff29", "eff3", "eff30", "eff31", "eff4", "eff5", "eff6", "eff7", "eff8", "eff9", "equip", "equipIcon", "exp", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f2", "f20", "f21", "f22", "f23", "f24", "f25", "f26", "f27", "f28", "f29", "f3", "f30", "f31", "f32", "f33", "f34", "f35", "f36", "f37", "f38", "f39", "f4", "f5", "f6", "f7", "f8", "f9", "face0", "face1", "face2", "face3", "face4", "face5", "face6", "face7", "flashNum", "frame", "goldstring", "guide", "halo", "head", "headborder", "headFrame", "headFrame1", "hitnum", "hpmp", "hpnum", "icon0", "icon1", "icon2", "icon3", "icon4", "icon5", "icon6", "icon7", "icon8", "icon9", "item", "itemicon", "itemnum", "itemyesno", "lava", "magicEff", "map", "mapCloud", "menu", "menuback", "menuFrame", "menuIcon", "menustring", "menustringbg", "menuword", "miss", "monternet", "mpnum", "n0", "n1", "n10", "n11", "n12", "n13", "n14", "n15", "n16", "n17", "n18", "n19", "n2", "n20", "n21", "n22", "n23", "n24", "n25", "n26", "n27", "n28", "n29", "n3", "n30", "n31", "n32", "n33", "n34", "n35", "n36", "n37", "n38", "n39", "n4", "n40", "n41", "n42", "n43", "n44", "n45", "n46", "n47", "n48", "n49", "n5", "n50", "n51", "n52", "n6", "n7", "n8", "n9", "num1", "num2", "open1", "prop1", "prop2", "propnumber", "quan", "round", "smoke", "st0", "st1", "st2", "st3", "star", "stone", "systemstring", "teamname", "time", "titleFrame", "titleFrame1", "valuenum", "x", "xiaolininjure", "xiyou", "yesOrNo", "zhaoyun", "skillicon", "crinumber", "eff32", "titlestring", "titlestring2", "titlearrow", "buy", "ex0", "ex1", "ex2", "ex3", "more_word"};

    /**
     * Parallel to imageNames. An entry stays null until getImage loads it, and becomes null again
     * through releaseImage or releaseUnusedImages.
     */
    private static Image[] imageCache = new Image[imageNames.length];
    /**
     * Read by drawImageRegion for ids of 1000 and above, at position id % 1000.
     */
    private static Image[] bigImageCache = new Image[imageNames.length];
    /**
     * Slot 1 is replaced by each loadImageMap call with one image per requested name.
     * drawImageRegion reads a slot as imageSheets[id / 400][id % 400].
     */
    private static Image[][] imageSheets = new Image[2][];

    /**
     * Slot the next queue call writes into. It runs 0..599 and wraps to 0 in advanceQueue.
     */
    static int queueHead = 0;
    /**
     * Slot indices in the order their effects were queued. Entries 0..queueCount-1 are valid.
     */
    public static short[] queueOrder = new short[EFFECT_QUEUE_SIZE];
    /**
     * Number of valid entries in queueOrder. queueOrder[queueCount] is the next one advanceQueue
     * writes.
     */
    public static short queueCount = 0;

    /**
     * Source rectangle inside the image for MODE_5 slots. For MODE_6 slots it is the clip
     * rectangle, in world coordinates.
     */
    static short[] sourceX = new short[EFFECT_QUEUE_SIZE];
    static short[] sourceY = new short[EFFECT_QUEUE_SIZE];
    static short[] sourceW = new short[EFFECT_QUEUE_SIZE];
    static short[] sourceH = new short[EFFECT_QUEUE_SIZE];
    /**
     * World position of every slot. drawEffect subtracts MapScene.cameraX and cameraY to get
     * screen coordinates.
     */
    static short[] posX = new short[EFFECT_QUEUE_SIZE];
    static short[] posY = new short[EFFECT_QUEUE_SIZE];
    static short[] sizeW = new short[EFFECT_QUEUE_SIZE];
    static short[] sizeH = new short[EFFECT_QUEUE_SIZE];
    /**
     * Only the shape kinds read these: corner arc width and height for KIND_0, start angle and
     * sweep angle in degrees for KIND_2.
     */
    static short[] clipW = new short[EFFECT_QUEUE_SIZE];
    static short[] clipH = new short[EFFECT_QUEUE_SIZE];
    /**
     * Depth given by the caller. queueIntRegionEffect always stores 10000, and drawEffect itself
     * never reads this array.
     */
    static short[] zOrder = new short[EFFECT_QUEUE_SIZE];
    static short[] imageId = new short[EFFECT_QUEUE_SIZE];
    /**
     * Not every queue method writes every array, so a slot can keep values from an earlier use in
     * fields its current effectType does not read.
     */
    static int[] anchor = new int[EFFECT_QUEUE_SIZE];
    /**
     * Flip code turned into a Sprite transform by drawImageRegion: 1 mirror, 2 vertical flip, 3
     * both. Any other value means no transform.
     */
    static byte[] flipMode = new byte[EFFECT_QUEUE_SIZE];
    /**
     * For shape kinds, chooses the fill call over the outline call.
     */
    static boolean[] filled = new boolean[EFFECT_QUEUE_SIZE];
    static int[] color = new int[EFFECT_QUEUE_SIZE];
    /**
     * drawEffect sets an entry back to null after drawing it as text, so the String is not kept
     * until the slot is reused.
     */
    static String[] text = new String[EFFECT_QUEUE_SIZE];
    /**
     * Chooses the case in drawEffect. Values 0, 1, 2, 4, 5 and 6 draw something and anything else
     * draws nothing.
     */
    static byte[] effectType = new byte[EFFECT_QUEUE_SIZE];

    /**
     * Called last by every queue method, after the slot's fields are written. For example, with
     * queueHead at 599 the slot 599 is recorded and the head becomes 0, so the next effect
     * overwrites slot 0.
     */
    private static void advanceQueue() {
        queueOrder[queueCount++] = (short) queueHead;
        queueHead++;
        if (queueHead == EFFECT_QUEUE_SIZE) {
            queueHead = 0;
        }
    }

    /**
     * type picks the shape drawEffect draws: KIND_0 rounded rectangle, KIND_1 rectangle, KIND_2
     * arc. clipWidth and clipHeight become the corner sizes or the start and sweep angles. Nothing
     * is queued when isOnScreen rejects the box, including for anchors it does not list.
     */
    public static void queueRectEffect(byte type, int x, int y, int w, int h, int clipWidth, int clipHeight, boolean isFilled, int anchorValue, int colorValue, int depth) {
        if (isOnScreen(x, y, w, h, anchorValue)) {
            effectType[queueHead] = type;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sizeW[queueHead] = (short) w;
            sizeH[queueHead] = (short) h;
            clipW[queueHead] = (short) clipWidth;
            clipH[queueHead] = (short) clipHeight;
            filled[queueHead] = isFilled;
            anchor[queueHead] = anchorValue;
            color[queueHead] = colorValue;
            zOrder[queueHead] = (short) depth;
            advanceQueue();
        }
    }

    /**
     * Always stores KIND_1 whatever type is passed, so the slot is drawn as a plain rectangle.
     * clipW and clipH are left untouched because fillRect and drawRect do not read them.
     */
    public static void queueLineEffect(byte type, int x, int y, int w, int h, boolean isFilled, int anchorValue, int colorValue, int depth) {
        if (isOnScreen(x, y, w, h, anchorValue)) {
            effectType[queueHead] = KIND_1;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sizeW[queueHead] = (short) w;
            sizeH[queueHead] = (short) h;
            anchor[queueHead] = anchorValue;
            color[queueHead] = colorValue;
            filled[queueHead] = isFilled;
            zOrder[queueHead] = (short) depth;
            advanceQueue();
        }
    }

    /**
     * Text is queued with no visibility test. sizeW and sizeH are not set because drawString does
     * not need them.
     */
    public static void queueTextEffect(byte type, String str, int x, int y, int anchorValue, int colorValue, int depth) {
        text[queueHead] = str;
        effectType[queueHead] = MODE_4;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        anchor[queueHead] = anchorValue;
        color[queueHead] = colorValue;
        zOrder[queueHead] = (short) depth;
        advanceQueue();
    }

    /**
     * The anchor is always ANCHOR_TOP_LEFT. srcX..srcH are kept in world coordinates; drawEffect shifts
     * them by cameraX and cameraY, the same as the position, and passes them to graphics.k
     * before the text.
     */
    public static void queueScrollingText(byte type, String str, int x, int y, int srcX, int srcY, int srcW, int srcH, int spare, int colorValue, int depth) {
        text[queueHead] = str;
        effectType[queueHead] = MODE_6;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        anchor[queueHead] = ANCHOR_TOP_LEFT;
        color[queueHead] = colorValue;
        zOrder[queueHead] = (short) depth;
        sourceX[queueHead] = (short) srcX;
        sourceY[queueHead] = (short) srcY;
        sourceW[queueHead] = (short) srcW;
        sourceH[queueHead] = (short) srcH;
        advanceQueue();
    }

    /**
     * The next getImage call for this index reloads the PNG from /images.
     */
    public static void releaseImage(int index) {
        imageCache[index] = null;
    }

    /**
     * Queues the whole image. Its size comes from getImage, which loads the PNG first if needed,
     * and that size is used for both the visibility test and the source rectangle.
     */
    public static void queueImageEffect(int imageIndex, int x, int y, int anchorValue, byte flip, int depth) {
        if (isOnScreen(x, y, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchorValue)) {
            imageId[queueHead] = (short) imageIndex;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sourceX[queueHead] = 0;
            sourceY[queueHead] = 0;
            sourceW[queueHead] = (short) getImage(imageIndex).getWidth();
            sourceH[queueHead] = (short) getImage(imageIndex).getHeight();
            anchor[queueHead] = anchorValue;
            flipMode[queueHead] = flip;
            zOrder[queueHead] = (short) depth;
            effectType[queueHead] = MODE_5;
            advanceQueue();
        }
    }

    /**
     * Draws the w by h region starting at srcX, srcY at its natural size. drawRegion does not
     * scale. The same w and h are used for the visibility test.
     */
    public static void queueScaledImageEffect(int imageIndex, int x, int y, int srcX, int srcY, int w, int h, int anchorValue, byte flip, int depth) {
        if (isOnScreen(x, y, w, h, anchorValue)) {
            imageId[queueHead] = (short) imageIndex;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sourceX[queueHead] = (short) srcX;
            sourceY[queueHead] = (short) srcY;
            sourceW[queueHead] = (short) w;
            sourceH[queueHead] = (short) h;
            anchor[queueHead] = anchorValue;
            flipMode[queueHead] = flip;
            zOrder[queueHead] = (short) depth;
            effectType[queueHead] = MODE_5;
            advanceQueue();
        }
    }

    /**
     * region holds x, y, w, h as bytes. They are stored as unsigned values 0..255, so -56 becomes
     * 200. isOnScreen receives the unsigned width and height too.
     */
    public static void queueByteRegionEffect(int imageIndex, int x, int y, byte[] region, int anchorValue, byte flip, int depth) {
        if (isOnScreen(x, y, toUnsigned(region[2]), toUnsigned(region[3]), anchorValue)) {
            imageId[queueHead] = (short) imageIndex;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sourceX[queueHead] = (short) toUnsigned(region[0]);
            sourceY[queueHead] = (short) toUnsigned(region[1]);
            sourceW[queueHead] = (short) toUnsigned(region[2]);
            sourceH[queueHead] = (short) toUnsigned(region[3]);
            anchor[queueHead] = anchorValue;
            flipMode[queueHead] = flip;
            zOrder[queueHead] = (short) depth;
            effectType[queueHead] = MODE_5;
            advanceQueue();
        }
    }

    /**
     * The anchorValue and depth arguments are ignored. Anchor 17 (HCENTER|TOP) is one of the
     * values isOnScreen accepts without a bounds test, so this always queues, and the depth is
     * always 10000.
     */
    public static void queueIntRegionEffect(int imageIndex, int x, int y, int[] region, int anchorValue, byte flip, int depth) {
        if (isOnScreen(x, y, region[2], region[3], 17)) {
            imageId[queueHead] = (short) imageIndex;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sourceX[queueHead] = (short) region[0];
            sourceY[queueHead] = (short) region[1];
            sourceW[queueHead] = (short) region[2];
            sourceH[queueHead] = (short) region[3];
            anchor[queueHead] = 17;
            flipMode[queueHead] = flip;
            zOrder[queueHead] = 10000;
            effectType[queueHead] = MODE_5;
            advanceQueue();
        }
    }

    /**
     * The anchor is always ANCHOR_BOTTOM_LEFT, and the visibility test uses that anchor. The depth argument
     * is kept.
     */
    public static void queueShortRegionEffect(int imageIndex, int x, int y, short[] region, int anchorValue, byte flip, int depth) {
        if (isOnScreen(x, y, region[2], region[3], ANCHOR_BOTTOM_LEFT)) {
            imageId[queueHead] = (short) imageIndex;
            posX[queueHead] = (short) x;
            posY[queueHead] = (short) y;
            sourceX[queueHead] = region[0];
            sourceY[queueHead] = region[1];
            sourceW[queueHead] = region[2];
            sourceH[queueHead] = region[3];
            anchor[queueHead] = ANCHOR_BOTTOM_LEFT;
            flipMode[queueHead] = flip;
            zOrder[queueHead] = (short) depth;
            effectType[queueHead] = MODE_5;
            advanceQueue();
        }
    }

    /**
     * Converts a world position to a screen position: cameraX is subtracted horizontally and
     * cameraY vertically. MODE_0..MODE_2 share the values of KIND_0..KIND_2, and KIND_3 or any
     * other value draws nothing.
     */
    public static void drawEffect(Graphics graphics, int index) {
        // drawImageRegion also receives these camera-shifted values, so slot positions must be in
        // world coordinates.
        int x = posX[index] - MapScene.cameraX;
        int y = posY[index] - MapScene.cameraY;
        switch (effectType[index]) {
            case KIND_0:
                // The clip is reset to the full 240x320 screen, because a clip left by earlier
                // drawing, such as a MODE_6 slot or other code, would otherwise cut the shape.
                graphics.setClip(0, 0, 240, 320);
                // Any anchor other than ANCHOR_TOP_LEFT treats y as the bottom edge, so the shape moves
                // up by its height. For example, y 100 with height 30 draws from y 70.
                if (anchor[index] != ANCHOR_TOP_LEFT) {
                    y -= sizeH[index];
                }
                graphics.setColor(color[index]);
                if (filled[index]) {
                    // clipW and clipH are the horizontal and vertical diameters of the corner
                    // arcs.
                    graphics.fillRoundRect(x, y, sizeW[index], sizeH[index], clipW[index], clipH[index]);
                    break;
                } else {
                    graphics.drawRoundRect(x, y, sizeW[index], sizeH[index], clipW[index], clipH[index]);
                    break;
                }
            case KIND_1:
                graphics.setClip(0, 0, 240, 320);
                if (anchor[index] != ANCHOR_TOP_LEFT) {
                    y -= sizeH[index];
                }
                graphics.setColor(color[index]);
                if (filled[index]) {
                    graphics.fillRect(x, y, sizeW[index], sizeH[index]);
                    break;
                } else {
                    graphics.drawRect(x, y, sizeW[index], sizeH[index]);
                    break;
                }
            case KIND_2:
                graphics.setClip(0, 0, 240, 320);
                if (anchor[index] != ANCHOR_TOP_LEFT) {
                    y -= sizeH[index];
                }
                graphics.setColor(color[index]);
                if (filled[index]) {
                    // For arcs, clipW is the start angle and clipH the sweep, both in degrees, as
                    // Graphics.fillArc and drawArc take them.
                    graphics.fillArc(x, y, sizeW[index], sizeH[index], clipW[index], clipH[index]);
                    break;
                } else {
                    graphics.drawArc(x, y, sizeW[index], sizeH[index], clipW[index], clipH[index]);
                    break;
                }
            case MODE_4:
                String textValue = text[index];
                // With BOTTOM_HCENTER the bottom edge moves down by half the font height, so the
                // middle of the text sits at y. For example, fontHeight 20 and y 100 give a text
                // bottom at 110.
                int textY = (anchor[index] == ANCHOR_BOTTOM_HCENTER ? GameCanvas.fontHeight / 2 : 0) + y;
                int textAnchor = anchor[index];
                int textColor = color[index];
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(textColor);
                graphics.drawString(textValue, x, textY, textAnchor);
                // The slot can be drawn as text only once. A second draw of the same slot would
                // pass null to drawString.
                text[index] = null;
                break;
            case MODE_5:
                // x and y are already screen coordinates here. The source rectangle and anchor go
                // through unchanged.
                drawImageRegion(graphics, imageId[index], x, y, sourceX[index], sourceY[index], sourceW[index], sourceH[index], anchor[index], flipMode[index]);
                break;
            case MODE_6:
                // The clip rectangle is stored in world coordinates and shifted by the same camera
                // offset as the text, so it scrolls with the map. For example, srcX 300 with
                // cameraX 200 clips from screen x 100.
                graphics.setClip(sourceX[index] - MapScene.cameraX, sourceY[index] - MapScene.cameraY, sourceW[index], sourceH[index]);
                graphics.setColor(color[index]);
                graphics.drawString(text[index], x, y, anchor[index]);
                text[index] = null;
                // The clip is restored to the full screen so later drawing is not confined to this
                // slot's rectangle.
                graphics.setClip(0, 0, 240, 320);
                break;
            default:
                break;
        }
    }

    public static void drawImageRegion(Graphics graphics, int imageIndex, int x, int y, int srcX, int srcY, int w, int h, int anchorValue, int flip) {
        Image image;
        // 400..999 address a loaded sheet (index / 400, frame index % 400); 1000 and up the secondary cache
        if (imageIndex >= TILE_BANK_SIZE) {
            if (imageIndex < 1000) {
                // For example, id 405 reads imageSheets[1][5].
                int sheetIndex = imageIndex / TILE_BANK_SIZE;
                int frameIndex = imageIndex % TILE_BANK_SIZE;
                image = imageSheets[sheetIndex][frameIndex];
            } else {
                // For example, id 1003 reads bigImageCache[3].
                image = bigImageCache[imageIndex % 1000];
            }
        } else {
            // Ids 0..399 go through getImage, so an image released earlier is loaded again here.
            image = getImage(imageIndex);
        }
        int transform = 0;
        // The mapping to Sprite transforms: 1 becomes TRANS_MIRROR (2, left-right), 2 becomes
        // TRANS_MIRROR_ROT180 (1, upside down) and 3 becomes TRANS_ROT180 (3, both).
        switch (flip) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            default:
                break;
        }
        // Nothing is drawn for an empty size or a negative source origin. A region running past
        // the image edge is cut to what remains: an image 100 wide with srcX 80 and w 40 draws 20
        // columns.
        if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0) {
            graphics.drawRegion(image, srcX, srcY, srcX + w > image.getWidth() ? image.getWidth() - srcX : w, srcY + h > image.getHeight() ? image.getHeight() - srcY : h, transform, x, y, anchorValue);
        }
    }

    /**
     * frames[frame] is a run of 5-byte parts. Offset 0 is the index into regions, offset 1 the x
     * used without flip, offset 2 the y, offset 3 the x used with flip and offset 4 the part's
     * flip code. Each part is queued as a BOTTOM_LEFT byte region at the sprite position plus its
     * offsets.
     */
    public static void queueFrameEffects(short imageIndex, byte[][] frames, byte[][] regions, int x, int y, int frame, boolean flip, int depth) {
        byte[] parts = frames[frame];
        // each part: region index, x, mirrored x, y, flip flags
        for (int p = 0; p < parts.length; p += 5) {
            // The bytes are signed, so offsets run from -128 to 127. With flip set, XOR 1 toggles
            // the mirror bit of each part's code, so 0 and 1 swap and 2 becomes 3.
            queueByteRegionEffect(imageIndex, x + parts[(flip ? 3 : 1) + p], y + parts[p + 2], regions[parts[p]], 36, (byte) (flip ? parts[p + 4] ^ 1 : parts[p + 4]), depth);
        }
    }

    /**
     * Does the same as queueTextEffect: no visibility test, stored as MODE_4.
     */
    public static void queueTextEffectSimple(byte type, String str, int x, int y, int anchorValue, int colorValue, int depth) {
        text[queueHead] = str;
        effectType[queueHead] = MODE_4;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        anchor[queueHead] = anchorValue;
        color[queueHead] = colorValue;
        zOrder[queueHead] = (short) depth;
        advanceQueue();
    }

    /**
     * Clears every imageCache entry whose index is not listed in used. The ids in used are kept,
     * and each cleared one is reloaded on its next getImage. bigImageCache and imageSheets are not
     * touched.
     */
    public static void releaseUnusedImages(int[] used) {
        for (int i = 0; i < imageCache.length; i++) {
            boolean unused = true;
            for (int j = 0; j < used.length; j++) {
                if (used[j] == i) {
                    unused = false;
                    break;
                }
            }
            if (unused) {
                imageCache[i] = null;
            }
        }
    }

    /**
     * Replaces imageSheets[1] with one image per entry of names, in the same order, read from the
     * package file. The package holds a header, a count, the file names, an offset table and then
     * the data. The index argument is not read.
     */
    public static void loadImageMap(String[] names, int index) throws IOException {
        // The stream is opened before the header try block, so an IOException from opening it
        // passes straight to the caller.
        DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream("/imgMapPackage.dat"));
        String[] fileNames = null;
        short fileCount = 0;
        try {
            // The first two bytes, read big-endian, must equal the character 'A'. Otherwise the
            // method returns with imageSheets[1] unchanged.
            if (((char) readShort(stream)) != 'A') {
                System.out.println("map file format error");
                return;
            }
            // The count is signed. A count read as negative makes the array allocation throw, and
            // the catch below only prints that exception.
            fileCount = readShort(stream);
            fileNames = new String[fileCount];
            for (int j = 0; j < fileNames.length; j++) {
                // Each name is one length byte (0..255) followed by that many UTF-8 bytes.
                byte[] nameBytes = new byte[stream.read()];
                stream.readFully(nameBytes);
                fileNames[j] = new String(nameBytes, "UTF-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The previous sheet is dropped before any data is read. Entries that are never loaded,
        // such as names missing from the package, stay null.
        imageSheets[1] = null;
        // The new array has one entry per requested name. Entries for names missing from the
        // package stay null.
        imageSheets[1] = new Image[names.length];
        int[] order = new int[names.length];
        int[] matchIndex = new int[names.length];
        // matchIndex[j] is the package position of names[j], or -1. If a name occurs twice in the
        // package, the later position wins because the inner loop does not stop.
        for (int j = 0; j < names.length; j++) {
            matchIndex[j] = order[j] = -1;
            for (int k = 0; k < fileNames.length; k++) {
                if (names[j].equals(fileNames[k])) {
                    matchIndex[j] = k;
                    order[j] = k;
                }
            }
        }
        // sort the entries by their position in the package so the stream is read forward only
        for (int j = 0; j < order.length; j++) {
            for (int k = j + 1; k < order.length; k++) {
                if (order[j] > order[k]) {
                    // Three XORs swap the two entries without a temporary. The pair always differs
                    // here, since the test is strict. For example, order -1, 7, 2 ends as -1, 2,
                    // 7.
                    order[j] ^= order[k];
                    order[k] = order[j] ^ order[k];
                    order[j] = order[j] ^ order[k];
                }
            }
        }
        try {
            // Two big-endian ints per file: its start and its end. Both count from the first byte
            // after this table.
            int[] offsets = new int[fileCount << 1];
            for (int j = 0; j < offsets.length; j++) {
                offsets[j] = (stream.read() << 24) | (stream.read() << 16) | (stream.read() << 8) | stream.read();
            }
            int pos = 0;
            // missing names sort first, as -1, and are not read
            while (pos < order.length && order[pos] == -1) {
                pos++;
            }
            int prevEnd = 0;
            while (pos < order.length) {
                // Start and size come from the table. For example, a start of 300 with an end of
                // 350 gives 50 bytes.
                int start = offsets[order[pos] * 2];
                int size = offsets[order[pos] * 2 + 1] - start;
                byte[] data = new byte[size];
                // The stream is only read forward, so it skips the gap since the last entry. For
                // example, after an entry ending at 100, a start of 300 skips 200 bytes.
                stream.skipBytes(start - prevEnd);
                stream.readFully(data, 0, size);
                // The bytes become the image for the first requested name whose package position
                // matches.
                for (int k = 0; k < matchIndex.length; k++) {
                    if (matchIndex[k] == order[pos]) {
                        imageSheets[1][k] = Image.createImage(data, 0, data.length);
                        break;
                    }
                }
                pos++;
                prevEnd = start + size;
            }
            // An exception while reading leaves the images decoded so far in place, and close is
            // skipped.
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * x and y are world coordinates and the test uses the current camera. The result decides
     * whether a shape or image is queued at all.
     */
    private static boolean isOnScreen(int x, int y, int w, int h, int anchorValue) {
        boolean visible = true;
        switch (anchorValue) {
            // These anchors are MIDP combinations with a centre or right reference (3
            // HCENTER|VCENTER, 17 HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 40 RIGHT|BOTTOM).
            // They are accepted with no bounds test.
            case 3:
            case 17:
            case 24:
            case 33:
            case 40:
                return visible;
            case ANCHOR_TOP_LEFT:
                // Top-left box: it is visible while any part overlaps 240x320. For example, screen
                // x -20 with w 30 passes because -20 > -30.
                if (x - MapScene.cameraX > (-w) && x - MapScene.cameraX < 240 && y - MapScene.cameraY > (-h) && y - MapScene.cameraY < 320) {
                    return visible;
                }
                break;
            case ANCHOR_BOTTOM_LEFT:
                // Here y is the bottom edge. A screen bottom of 330 with h 20 passes because 330 <
                // 340, and its top at 310 is still on screen.
                if (x - MapScene.cameraX > (-w) && x - MapScene.cameraX < 240 && y - MapScene.cameraY > 0 && y - MapScene.cameraY < h + 320) {
                    return visible;
                }
                break;
            default:
                break;
        }
        // Any anchor not listed, including TOP|RIGHT and VCENTER forms other than 3, is treated as
        // off screen.
        return false;
    }

    /**
     * Each box is given by its left x, its bottom y, its width and its height.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int bx, int by, int w2, int h2) {
        // by2 first holds the top of box 1 and bx2 the top of box 2. For example, box 1 at x 0,
        // bottom 50, 10 by 20 and box 2 at x 5, bottom 40, 10 by 20: the x ranges meet, top 30 <
        // bottom 40, and top 20 < bottom 50, so the result is true. Edges that only touch do not
        // count, because every test is strict.
        int by2 = y1 - h1;
        int bx2 = by - h2;
        if (x1 < bx + w2 && bx < x1 + w1 && by2 < bx2 + h2) {
            by2 += h1;
            if (bx2 < by2) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, flags 4 with bit 2 gives (4 >> 2) & 1 = 1, so true. For bit 15 a negative short
     * sign-extends, and the result is still that bit.
     */
    public static boolean hasTileFlag(short flags, byte bit) {
        return (flags >> bit & 1) == 1;
    }

    /**
     * Nulls each of the two imageSheets slots whose index is not in used. Unlike imageCache, a
     * released sheet comes back only through loadImageMap.
     */
    public static void releaseUnusedSheets(int[] used) {
        for (int i = 0; i < imageSheets.length; i++) {
            boolean unused = true;
            for (int j = 0; j < used.length; j++) {
                if (used[j] == i) {
                    unused = false;
                    break;
                }
            }
            if (unused) {
                imageSheets[i] = null;
            }
        }
    }

    /**
     * Same as value & 0xFF: -1 gives 255 and 5 stays 5.
     */
    private static int toUnsigned(byte value) {
        int v = value;
        return v < 0 ? v + 256 : v;
    }

    /**
     * Loads on first use and caches the result. When the PNG cannot be loaded the entry stays
     * null, this returns null, and the next call tries the load again.
     */
    public static Image getImage(int index) {
        Image image = imageCache[index];
        if (image == null) {
            imageCache[index] = loadImage(imageNames[index]);
            image = imageCache[index];
        }
        return image;
    }

    /**
     * Combines two bytes high byte first. For example, 0x01 then 0x02 gives 258.
     */
    private static short readShort(InputStream stream) throws IOException {
        return (short) ((stream.read() << 8) | stream.read());
    }

    /**
     * Any failure, such as a missing resource or a bad PNG, prints the name and stack trace and
     * returns null instead of throwing.
     */
    private static Image loadImage(String name) {
        Image image;
        try {
            image = Image.createImage("/images/" + name + ".png");
        } catch (Exception ex) {
            System.out.println("imgName:" + name);
            ex.printStackTrace();
            image = null;
        }
        return image;
    }
}
