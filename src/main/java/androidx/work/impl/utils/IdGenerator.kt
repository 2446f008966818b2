/*
 * Holds one object in a field typed Any and, in zza, turns a 256-byte input into values stored in
 * many Int fields of that object. The constructor decides what the field holds. JobIdCallable and
 * AlarmIdCallable read it back as a WorkDatabase, while zza reads it as a zzarx, so each instance
 * works only with the side whose type it was built with; the other cast throws ClassCastException.
 * zza first loads 64 little-endian words and copies some of them into the zzarx unchanged. It then
 * runs a fixed network of and, or, xor and inv over the words and stores the results in further
 * fields.
 */
package androidx.work.impl.utils

import androidx.work.impl.WorkDatabase
import com.google.android.gms.internal.ads.zzaqy
import com.google.android.gms.internal.ads.zzarx

/**
 * Implements zzaqy through zza alone; the held object is set once by a constructor and is never
 * reassigned, because the field is a val.
 */
class IdGenerator : zzaqy {
    /**
     * Callers must cast this to the type the constructor received; for example, an instance built
     * from a zzarx fails the WorkDatabase cast in AlarmIdCallable.call.
     */
    val workDatabase: Any

    /**
     * Makes the instance a carrier for the database read by the id callables; calling zza on such
     * an instance throws ClassCastException at its first line.
     */
    constructor(workDatabase: WorkDatabase) {
        this.workDatabase = workDatabase
    }

    /**
     * Used when zza will be called; every result that zza computes is written into this zzarx.
     */
    constructor(workDatabase: zzarx) {
        this.workDatabase = workDatabase
    }

    /**
     * Reads the first 256 bytes of input and writes its results into fields of the held zzarx.
     * After loading, every step is and, or, xor or inv on Int values, with no shifts, additions or
     * rotations. So bit k of each stored result depends only on bit k of the 64 loaded words, and
     * the method acts as 32 independent copies of one Boolean circuit, one per bit position. No
     * field of state is ever read, so the results depend on input alone.
     */
    override fun zza(input: ByteArray, output: ByteArray) {
        // Throws ClassCastException when the instance was built with a WorkDatabase; otherwise
        // this object receives every store below.
        val state = workDatabase as zzarx

        // Load in little-endian
        val w0 = (input[0].toInt() and 0xFF) or ((input[1].toInt() and 0xFF) shl 8) or
                ((input[2].toInt() and 0xFF) shl 16) or ((input[3].toInt() and 0xFF) shl 24)
        // Each word wi is built from input[4i] to input[4i+3], lowest byte first, so bytes 0x78,
        // 0x56, 0x34, 0x12 give 0x12345678. The mask with 0xFF is needed because Kotlin bytes are
        // signed: byte 0xFF converts to Int -1 (0xFFFFFFFF) and would set all upper bits through
        // the or; masked, it is 255. A top byte of 0x80 or more makes the word negative (0x80 shl
        // 24 is -2147483648), which the bitwise steps treat like any other bit pattern.
        val w1 = (input[4].toInt() and 0xFF) or ((input[5].toInt() and 0xFF) shl 8) or
                ((input[6].toInt() and 0xFF) shl 16) or ((input[7].toInt() and 0xFF) shl 24)
        // Some loaded words are copied into state unchanged before any mixing, here w1 into zzb;
        // the same word is still used as a mixing input later.
        state.zzb = w1
        val w2 = (input[8].toInt() and 0xFF) or ((input[9].toInt() and 0xFF) shl 8) or
                ((input[10].toInt() and 0xFF) shl 16) or ((input[11].toInt() and 0xFF) shl 24)
        val w3 = (input[12].toInt() and 0xFF) or ((input[13].toInt() and 0xFF) shl 8) or
                ((input[14].toInt() and 0xFF) shl 16) or ((input[15].toInt() and 0xFF) shl 24)
        state.zzd = w3
        val w4 = (input[16].toInt() and 0xFF) or ((input[17].toInt() and 0xFF) shl 8) or
                ((input[18].toInt() and 0xFF) shl 16) or ((input[19].toInt() and 0xFF) shl 24)
        val w5 = (input[20].toInt() and 0xFF) or ((input[21].toInt() and 0xFF) shl 8) or
                ((input[22].toInt() and 0xFF) shl 16) or ((input[23].toInt() and 0xFF) shl 24)
        state.zzf = w5
        val w6 = (input[24].toInt() and 0xFF) or ((input[25].toInt() and 0xFF) shl 8) or
                ((input[26].toInt() and 0xFF) shl 16) or ((input[27].toInt() and 0xFF) shl 24)
        val w7 = (input[28].toInt() and 0xFF) or ((input[29].toInt() and 0xFF) shl 8) or
                ((input[30].toInt() and 0xFF) shl 16) or ((input[31].toInt() and 0xFF) shl 24)
        state.zzh = w7
        val w8 = (input[32].toInt() and 0xFF) or ((input[33].toInt() and 0xFF) shl 8) or
                ((input[34].toInt() and 0xFF) shl 16) or ((input[35].toInt() and 0xFF) shl 24)
        val w9 = (input[36].toInt() and 0xFF) or ((input[37].toInt() and 0xFF) shl 8) or
                ((input[38].toInt() and 0xFF) shl 16) or ((input[39].toInt() and 0xFF) shl 24)
        state.zzj = w9
        val w10 = (input[40].toInt() and 0xFF) or ((input[41].toInt() and 0xFF) shl 8) or
                ((input[42].toInt() and 0xFF) shl 16) or ((input[43].toInt() and 0xFF) shl 24)
        val w11 = (input[44].toInt() and 0xFF) or ((input[45].toInt() and 0xFF) shl 8) or
                ((input[46].toInt() and 0xFF) shl 16) or ((input[47].toInt() and 0xFF) shl 24)
        state.zzl = w11
        val w12 = (input[48].toInt() and 0xFF) or ((input[49].toInt() and 0xFF) shl 8) or
                ((input[50].toInt() and 0xFF) shl 16) or ((input[51].toInt() and 0xFF) shl 24)
        // The word at offsets 52 to 55 goes straight into zzn without a local, so it takes no part
        // in the mixing.
        state.zzn = (input[52].toInt() and 0xFF) or ((input[53].toInt() and 0xFF) shl 8) or
                ((input[54].toInt() and 0xFF) shl 16) or ((input[55].toInt() and 0xFF) shl 24)
        val w14 = (input[56].toInt() and 0xFF) or ((input[57].toInt() and 0xFF) shl 8) or
                ((input[58].toInt() and 0xFF) shl 16) or ((input[59].toInt() and 0xFF) shl 24)
        val w15 = (input[60].toInt() and 0xFF) or ((input[61].toInt() and 0xFF) shl 8) or
                ((input[62].toInt() and 0xFF) shl 16) or ((input[63].toInt() and 0xFF) shl 24)
        state.zzp = w15
        val w16 = (input[64].toInt() and 0xFF) or ((input[65].toInt() and 0xFF) shl 8) or
                ((input[66].toInt() and 0xFF) shl 16) or ((input[67].toInt() and 0xFF) shl 24)
        val w17 = (input[68].toInt() and 0xFF) or ((input[69].toInt() and 0xFF) shl 8) or
                ((input[70].toInt() and 0xFF) shl 16) or ((input[71].toInt() and 0xFF) shl 24)
        state.zzr = w17
        val w18 = (input[72].toInt() and 0xFF) or ((input[73].toInt() and 0xFF) shl 8) or
                ((input[74].toInt() and 0xFF) shl 16) or ((input[75].toInt() and 0xFF) shl 24)
        val w19 = (input[76].toInt() and 0xFF) or ((input[77].toInt() and 0xFF) shl 8) or
                ((input[78].toInt() and 0xFF) shl 16) or ((input[79].toInt() and 0xFF) shl 24)
        state.zzt = w19
        val w20 = (input[80].toInt() and 0xFF) or ((input[81].toInt() and 0xFF) shl 8) or
                ((input[82].toInt() and 0xFF) shl 16) or ((input[83].toInt() and 0xFF) shl 24)
        val w21 = (input[84].toInt() and 0xFF) or ((input[85].toInt() and 0xFF) shl 8) or
                ((input[86].toInt() and 0xFF) shl 16) or ((input[87].toInt() and 0xFF) shl 24)
        state.zzv = w21
        val w22 = (input[88].toInt() and 0xFF) or ((input[89].toInt() and 0xFF) shl 8) or
                ((input[90].toInt() and 0xFF) shl 16) or ((input[91].toInt() and 0xFF) shl 24)
        val w23 = (input[92].toInt() and 0xFF) or ((input[93].toInt() and 0xFF) shl 8) or
                ((input[94].toInt() and 0xFF) shl 16) or ((input[95].toInt() and 0xFF) shl 24)
        state.zzx = w23
        val w24 = (input[96].toInt() and 0xFF) or ((input[97].toInt() and 0xFF) shl 8) or
                ((input[98].toInt() and 0xFF) shl 16) or ((input[99].toInt() and 0xFF) shl 24)
        val w25 = (input[100].toInt() and 0xFF) or ((input[101].toInt() and 0xFF) shl 8) or
                ((input[102].toInt() and 0xFF) shl 16) or ((input[103].toInt() and 0xFF) shl 24)
        state.zzz = w25
        val w26 = (input[104].toInt() and 0xFF) or ((input[105].toInt() and 0xFF) shl 8) or
                ((input[106].toInt() and 0xFF) shl 16) or ((input[107].toInt() and 0xFF) shl 24)
        val w27 = (input[108].toInt() and 0xFF) or ((input[109].toInt() and 0xFF) shl 8) or
                ((input[110].toInt() and 0xFF) shl 16) or ((input[111].toInt() and 0xFF) shl 24)
        state.zzB = w27
        val w28 = (input[112].toInt() and 0xFF) or ((input[113].toInt() and 0xFF) shl 8) or
                ((input[114].toInt() and 0xFF) shl 16) or ((input[115].toInt() and 0xFF) shl 24)
        val w29 = (input[116].toInt() and 0xFF) or ((input[117].toInt() and 0xFF) shl 8) or
                ((input[118].toInt() and 0xFF) shl 16) or ((input[119].toInt() and 0xFF) shl 24)
        state.zzD = w29
        val w30 = (input[120].toInt() and 0xFF) or ((input[121].toInt() and 0xFF) shl 8) or
                ((input[122].toInt() and 0xFF) shl 16) or ((input[123].toInt() and 0xFF) shl 24)
        val w31 = (input[124].toInt() and 0xFF) or ((input[125].toInt() and 0xFF) shl 8) or
                ((input[126].toInt() and 0xFF) shl 16) or ((input[127].toInt() and 0xFF) shl 24)
        state.zzF = w31
        val w32 = (input[128].toInt() and 0xFF) or ((input[129].toInt() and 0xFF) shl 8) or
                ((input[130].toInt() and 0xFF) shl 16) or ((input[131].toInt() and 0xFF) shl 24)
        val w33 = (input[132].toInt() and 0xFF) or ((input[133].toInt() and 0xFF) shl 8) or
                ((input[134].toInt() and 0xFF) shl 16) or ((input[135].toInt() and 0xFF) shl 24)
        // As with zzn, the word at offsets 136 to 139 is stored directly in zzI and is not mixed.
        state.zzI = (input[136].toInt() and 0xFF) or ((input[137].toInt() and 0xFF) shl 8) or
                ((input[138].toInt() and 0xFF) shl 16) or ((input[139].toInt() and 0xFF) shl 24)
        val w35 = (input[140].toInt() and 0xFF) or ((input[141].toInt() and 0xFF) shl 8) or
                ((input[142].toInt() and 0xFF) shl 16) or ((input[143].toInt() and 0xFF) shl 24)
        val w36 = (input[144].toInt() and 0xFF) or ((input[145].toInt() and 0xFF) shl 8) or
                ((input[146].toInt() and 0xFF) shl 16) or ((input[147].toInt() and 0xFF) shl 24)
        val w37 = (input[148].toInt() and 0xFF) or ((input[149].toInt() and 0xFF) shl 8) or
                ((input[150].toInt() and 0xFF) shl 16) or ((input[151].toInt() and 0xFF) shl 24)
        state.zzL = w37
        val w38 = (input[152].toInt() and 0xFF) or ((input[153].toInt() and 0xFF) shl 8) or
                ((input[154].toInt() and 0xFF) shl 16) or ((input[155].toInt() and 0xFF) shl 24)
        val w39 = (input[156].toInt() and 0xFF) or ((input[157].toInt() and 0xFF) shl 8) or
                ((input[158].toInt() and 0xFF) shl 16) or ((input[159].toInt() and 0xFF) shl 24)
        state.zzN = w39
        val w40 = (input[160].toInt() and 0xFF) or ((input[161].toInt() and 0xFF) shl 8) or
                ((input[162].toInt() and 0xFF) shl 16) or ((input[163].toInt() and 0xFF) shl 24)
        val w41 = (input[164].toInt() and 0xFF) or ((input[165].toInt() and 0xFF) shl 8) or
                ((input[166].toInt() and 0xFF) shl 16) or ((input[167].toInt() and 0xFF) shl 24)
        state.zzP = w41
        val w42 = (input[168].toInt() and 0xFF) or ((input[169].toInt() and 0xFF) shl 8) or
                ((input[170].toInt() and 0xFF) shl 16) or ((input[171].toInt() and 0xFF) shl 24)
        val w43 = (input[172].toInt() and 0xFF) or ((input[173].toInt() and 0xFF) shl 8) or
                ((input[174].toInt() and 0xFF) shl 16) or ((input[175].toInt() and 0xFF) shl 24)
        state.zzR = w43
        val w44 = (input[176].toInt() and 0xFF) or ((input[177].toInt() and 0xFF) shl 8) or
                ((input[178].toInt() and 0xFF) shl 16) or ((input[179].toInt() and 0xFF) shl 24)
        val w45 = (input[180].toInt() and 0xFF) or ((input[181].toInt() and 0xFF) shl 8) or
                ((input[182].toInt() and 0xFF) shl 16) or ((input[183].toInt() and 0xFF) shl 24)
        state.zzT = w45
        val w46 = (input[184].toInt() and 0xFF) or ((input[185].toInt() and 0xFF) shl 8) or
                ((input[186].toInt() and 0xFF) shl 16) or ((input[187].toInt() and 0xFF) shl 24)
        val w47 = (input[188].toInt() and 0xFF) or ((input[189].toInt() and 0xFF) shl 8) or
                ((input[190].toInt() and 0xFF) shl 16) or ((input[191].toInt() and 0xFF) shl 24)
        state.zzV = w47
        // The word at offsets 192 to 195 is likewise stored only in zzW.
        state.zzW = (input[192].toInt() and 0xFF) or ((input[193].toInt() and 0xFF) shl 8) or
                ((input[194].toInt() and 0xFF) shl 16) or ((input[195].toInt() and 0xFF) shl 24)
        val w49 = (input[196].toInt() and 0xFF) or ((input[197].toInt() and 0xFF) shl 8) or
                ((input[198].toInt() and 0xFF) shl 16) or ((input[199].toInt() and 0xFF) shl 24)
        val w50 = (input[200].toInt() and 0xFF) or ((input[201].toInt() and 0xFF) shl 8) or
                ((input[202].toInt() and 0xFF) shl 16) or ((input[203].toInt() and 0xFF) shl 24)
        val w51 = (input[204].toInt() and 0xFF) or ((input[205].toInt() and 0xFF) shl 8) or
                ((input[206].toInt() and 0xFF) shl 16) or ((input[207].toInt() and 0xFF) shl 24)
        state.zzZ = w51
        // The word at offsets 208 to 211 is stored only in zzaa.
        state.zzaa = (input[208].toInt() and 0xFF) or ((input[209].toInt() and 0xFF) shl 8) or
                ((input[210].toInt() and 0xFF) shl 16) or ((input[211].toInt() and 0xFF) shl 24)
        val w53 = (input[212].toInt() and 0xFF) or ((input[213].toInt() and 0xFF) shl 8) or
                ((input[214].toInt() and 0xFF) shl 16) or ((input[215].toInt() and 0xFF) shl 24)
        val w54 = (input[216].toInt() and 0xFF) or ((input[217].toInt() and 0xFF) shl 8) or
                ((input[218].toInt() and 0xFF) shl 16) or ((input[219].toInt() and 0xFF) shl 24)
        val w55 = (input[220].toInt() and 0xFF) or ((input[221].toInt() and 0xFF) shl 8) or
                ((input[222].toInt() and 0xFF) shl 16) or ((input[223].toInt() and 0xFF) shl 24)
        val w56 = (input[224].toInt() and 0xFF) or ((input[225].toInt() and 0xFF) shl 8) or
                ((input[226].toInt() and 0xFF) shl 16) or ((input[227].toInt() and 0xFF) shl 24)
        val w57 = (input[228].toInt() and 0xFF) or ((input[229].toInt() and 0xFF) shl 8) or
                ((input[230].toInt() and 0xFF) shl 16) or ((input[231].toInt() and 0xFF) shl 24)
        state.zzaf = w57
        val w58 = (input[232].toInt() and 0xFF) or ((input[233].toInt() and 0xFF) shl 8) or
                ((input[234].toInt() and 0xFF) shl 16) or ((input[235].toInt() and 0xFF) shl 24)
        val w59 = (input[236].toInt() and 0xFF) or ((input[237].toInt() and 0xFF) shl 8) or
                ((input[238].toInt() and 0xFF) shl 16) or ((input[239].toInt() and 0xFF) shl 24)
        state.zzah = w59
        val w60 = (input[240].toInt() and 0xFF) or ((input[241].toInt() and 0xFF) shl 8) or
                ((input[242].toInt() and 0xFF) shl 16) or ((input[243].toInt() and 0xFF) shl 24)
        val w61 = (input[244].toInt() and 0xFF) or ((input[245].toInt() and 0xFF) shl 8) or
                ((input[246].toInt() and 0xFF) shl 16) or ((input[247].toInt() and 0xFF) shl 24)
        state.zzaj = w61
        // The word at offsets 248 to 251 is stored only in zzak.
        state.zzak = (input[248].toInt() and 0xFF) or ((input[249].toInt() and 0xFF) shl 8) or
                ((input[250].toInt() and 0xFF) shl 16) or ((input[251].toInt() and 0xFF) shl 24)
        // This is the last word, at offsets 252 to 255. Input shorter than 256 bytes fails with
        // ArrayIndexOutOfBoundsException before any mixed result is written, although raw copies
        // such as zzb may already be stored. Bytes past offset 255 are ignored.
        val w63 = (input[252].toInt() and 0xFF) or ((input[253].toInt() and 0xFF) shl 8) or
                ((input[254].toInt() and 0xFF) shl 16) or ((input[255].toInt() and 0xFF) shl 24)

        // Mix the loaded words bitwise and store the results in the state fields
        val t218 = w47 and w39
        // Each t value is assigned once and never changed, so a step may move only if it still
        // follows every t it reads. Many steps reduce to short forms; the comments below give some
        // of them, checked bit by bit.
        val t219 = w39.inv()
        val t220 = w47 and t219
        val t221 = w41 and w33
        // t222 is w49 & w41 & w33.
        val t222 = w49 and t221
        val t223 = w41.inv()
        val t224 = w33 and t223
        // t224 is w33 & ~w41, so ~t224 & w33 is w33 & w41, the same value as t221. For example,
        // w33 = 0b1100 and w41 = 0b1010 give t224 = 0b0100 and t225 = 0b1000.
        val t225 = t224.inv() and w33
        // t226 is w39 & ~w47, because xoring w39 with its overlap with w47 clears exactly those
        // bits.
        val t226 = w39 xor t218
        val t227 = w41 xor w33
        val t228 = w33.inv()
        val t229 = w41 and t228
        // t230 is w33 | w41, because t229 adds the w41 bits that w33 lacks.
        val t230 = w33 or t229
        val t231 = w31.inv()
        val t232 = w39 and t231
        val t233 = w47 and t232
        val t234 = t231 and w47
        val t235 = w39 or w31
        val t236 = w47 and t235
        val t237 = w39 xor t234
        // t238 is w47 & ~w39 & ~w31, the w47 bits outside t235.
        val t238 = t235.inv() and w47
        val t239 = w39 xor w31
        val t240 = w47 and t239
        val t241 = t239.inv() and w47
        val t242 = w39 and w31
        // t243 is w47 & (w39 | ~w31): the inner ~t242 & w31 is w31 & ~w39, and its inverse is ~w31
        // | w39. At a bit where w31 = 1, w39 = 0 and w47 = 1, t243 is 0 and t244 is 1.
        val t243 = (t242.inv() and w31).inv() and w47
        val t244 = w31 xor t243
        val t245 = w31 and t219
        val t246 = w47 and t245
        val t247 = w39 xor t246
        val t248 = w29.inv()
        val t249 = w37 and t248
        val t250 = w45.inv()
        // t251 is w29 & w45, because the xor removes the w29 bits where w45 is clear.
        val t251 = w29 xor (w29 and t250)
        val t252 = w29 xor t249
        val t253 = w37 and w29
        val t254 = w61 and t219
        val t255 = w31 and t254
        val t256 = w39 xor w61
        val t257 = w39 or w61
        val t258 = w61.inv()
        val t259 = w39 and t258
        val t260 = w39 and w61
        val t261 = t260.inv()
        // t262 is w61 & ~w39. For example, w39 = 0b0110 and w61 = 0b0011 give t260 = 0b0010 and
        // t262 = 0b0001.
        val t262 = w61 and t261
        val t263 = w57 and t225.inv()
        val t264 = w57 and t227
        val t265 = w57.inv()
        val t266 = w35 and t265
        val t267 = w41 xor w57
        // t268 is w49 & ~w33 & ~w57, because w33 xor (w57 & ~w33) equals w33 | w57.
        val t268 = (w33 xor (w57 and t228)).inv() and w49
        val t269 = w57 and w35
        val t270 = w57 and t229
        val t271 = t230 xor t263 xor w49
        // t272 is w35 & ~w57.
        val t272 = w35 and t269.inv()
        val t273 = t225 xor (w57 and t223)
        val t274 = w49.inv()
        val t275 = w49 or t273
        val t276 = w57 and t221
        val t277 = t273.inv() and w49
        val t278 = t227.inv() and w57
        val t279 = w49 and (t224 xor t278)
        val t280 = w33 xor t270
        val t281 = w49 and w57
        // t282 is (w41 & ~w33) xor w57; t283 takes it where w49 is set and t285 takes its inverse
        // there.
        val t282 = t229 xor w57
        val t283 = w49 and t282
        val t284 = t224 xor w57
        val t285 = t282.inv() and w49
        val t286 = w35.inv()
        val t287 = w57 and t286
        val t288 = w41 and w57
        val t289 = w57 xor w35
        val t290 = ((t230 xor t278) and w49) xor w33
        val t291 = (t229 xor t288).inv() and w49
        val t292 = t229.inv() and w57
        val t293 = (t288 xor t225).inv() and w49
        val t294 = t239 xor t240
        val t295 = w55 and t294
        val t296 = t242 xor t218
        val t297 = w55 and t296.inv()
        val t298 = w55 and (t232 xor t234)
        val t299 = w55 and t233
        val t300 = t245 xor t234
        val t301 = w55 and t300
        val t302 = w57 or w35
        val t303 = w55.inv()
        val t304 = w55 and w31
        val t305 = w47 and t303
        val t306 = t247.inv() and w55
        val t307 = w55 and t235
        val t308 = w55 and (t232 xor t246)
        val t309 = t294 xor w55
        // t310 acts as a per-bit selector: where w45 is 0 it gives w53, and where w45 is 1 it
        // gives t249. So w45 = 0b10, w53 = 0b01 and t249 = 0b00 give 0b01.
        val t310 = w53 xor (w45 and (w53 xor t249))
        val t311 = w53 and t250
        val t312 = w53 xor (w37 and (w29 or w53).inv())
        val t313 = w37 and w53
        val t314 = w29 and w53
        val t315 = t314 xor w37
        // t316 is w53 & ~(w37 & w29): the xor clears the w53 bits where w37 and w29 are both set.
        val t316 = w53 xor (w37 and t314)
        val t317 = w53 and t248
        val t318 = w45 and (t317 xor t253)
        val t319 = w37 and t317
        // t320 is w53 & w29, the same value as t314, because removing from w53 its bits outside
        // w29 leaves only the bits inside w29.
        val t320 = w53 and t317.inv()
        val t321 = w45 or t320
        val t322 = w29 xor w53
        val t323 = w37 and t322
        val t324 = w37 and t322.inv()
        val t325 = w53 xor t324
        val t326 = t322 xor w37
        val t327 = t326 xor w45
        val t328 = (t322 xor t324).inv() and w45
        val t329 = w53.inv() and w29
        // t330 is w37 & (w53 | ~w29).
        val t330 = w37 and t329.inv()
        val t331 = w45 or (w53 xor t330)
        val t332 = w29 xor (w37 and t329)
        // t333 is w53 | w29.
        val t333 = w53 or t329
        val t334 = w37 and t333
        val t335 = w43 and w51
        val t336 = w9 and t228
        val t337 = w9 and w33
        // t338 is w33 & ~w9; t459 later keeps it only where w25 is clear.
        val t338 = w33 xor t337
        val t339 = w7 and w61
        val t340 = t256 xor w7
        val t341 = w7 and (t320 xor t313 xor (t316 and t250)).inv()
        val t342 = t260 xor w7
        val t343 = w7 and t219
        val t344 = w7 and t260
        val t345 = w7 and t259
        val t346 = w7 and (t257 and t258).inv()
        val t347 = w7 and t261
        val t348 = w7 and (t252 xor (t315 and t250))
        val t349 = w61 and (t251 xor (w7 and (t314 xor t319 xor t311))).inv()
        val t350 = w39 xor (w7 and t257.inv())
        val t351 = t322 xor t323 xor (t329 and t250)
        val t352 = w61 and (t351 xor (w7 and t351)).inv()
        val t353 = w7 and t256.inv()
        val t354 = w7 and t262.inv()
        val t355 = w61 and (t333 xor t249 xor (t252 and t250) xor (w7 and (t252 xor t318)))
        val t356 = w7 and (t325 xor t331).inv()
        val t357 = w31 and (w61 xor (w7 and t257))
        val t358 = (t260 xor t344).inv() and w31
        val t359 = w7 and t254
        val t360 = w39 xor t344
        val t361 = w61 xor (w7 and t258)
        val t362 = w7 and (t332 and t250).inv()
        val t363 = w61 and (t312 xor (w7 and t310)).inv()
        val t364 = w5.inv()
        val t365 = w43 and t364
        val t366 = w51 xor t365
        val t367 = w51 xor w5
        val t368 = t367 xor w43
        val t369 = w43 and t367
        // t370 is w5 xor (w43 & w51).
        val t370 = w5 xor t335
        val t371 = w51.inv() and w5
        val t372 = w43 and t371
        val t373 = w43 and t367.inv()
        // zzby is w29 & ~w5 and depends on no other word.
        state.zzby = w29 and t364
        val t374 = t232 xor t243
        val t375 = t305.inv()
        val t376 = (t374 xor (t237 and t303)).inv()
        val t377 = (t226 xor t301).inv()
        val t378 = (t244 xor t298).inv()
        val t379 = t239 xor t241
        val t380 = (t300 and t303) xor t296
        val t381 = t379 xor t304
        val t382 = t242 xor t233 xor t298
        val t383 = (t240 xor (t245 and t303)).inv()
        val t385 = t374 xor t306
        val t386 = t240 xor t308
        val t387 = t379 xor t307
        val t388 = t232 xor t220 xor t306
        val t389 = t238 xor t299
        val t390 = t242 xor t236 xor t295
        val t391 = t273 and t274
        val t392 = t371 xor t365
        val t393 = t363 xor (t327 xor t362)
        val t394 = (t250 and t330) xor (t322 xor t334) xor t341 xor t349
        val t395 = t309 xor (t376 and w63)
        val t396 = t297 xor (t377 and w63)
        val t397 = t267 xor t293
        val t398 = t227 xor t292 xor t279
        val t399 = t224 xor t276 xor t291
        val t400 = t284 xor t275
        val t401 = t284 xor t285
        val t402 = t229 xor t264 xor t283
        val t403 = t270 xor t281
        val t404 = t280 xor t268
        val t405 = t273 xor t391
        val t406 = t224 xor t277
        val t407 = t263 xor t222
        val t408 = w51 and w5
        val t409 = t408.inv()
        val t410 = w5 xor (w43 and t409)
        val t411 = w43 and t408
        val t412 = w51 or w5
        val t413 = t412 xor t373
        val t414 = w43 and (w5 and t409).inv()
        // t415 is w51 & ~w5, because removing w5 from w51 | w5 leaves only the w51 bits outside
        // w5.
        val t415 = t412 and t364
        val t416 = w43 and t415.inv()
        val t417 = w5 xor t416
        val t418 = t412 xor w43
        val t419 = w43 and w5
        val t420 = t367 xor t419
        // Values meant for state end with an xor of one loaded word, here w4 in t421, which is
        // stored as zze. No other step reads w4, so flipping bits of w4 flips exactly those bits
        // of zze. The same closing xor pairs zza with w0, zzc with w2, zzk with w10 and zzal with
        // w63.
        val t421 = t394 xor w4
        val t422 = w59 and (t416 xor t408)
        // t421 is also kept as a local because many later steps, such as t461, t462, t555 and
        // t585, mix it further.
        state.zze = t421
        val t423 = w3.inv()
        val t424 = t270 xor (t402 and t423)
        val t425 = t397.inv() and w3
        val t426 = w3 or t403
        val t427 = w3 or t290
        val t428 = w3 or t406
        val t429 = t271 xor (t404 and t423)
        val t430 = t401 xor w3
        val t431 = t393 xor w2
        // zzc is t393 xor w2, where t393 is built only from w7, w29, w37, w45, w53 and w61.
        state.zzc = t431
        val t432 = w1.inv()
        // The t388 and t382 term is masked by ~w1, so at every bit where w1 is 1 that term drops
        // out and only t395 xor w10 remains.
        state.zzk = t395 xor ((t388 xor (t382 and w63)) and t432) xor w10
        val t433 = (w63 and t375) xor t390 xor (t396 and t432) xor w60
        state.zzai = t433
        // Or-ing with w1 forces a 1 at every bit where w1 is set before the two remaining xors are
        // applied.
        val t434 = (((w63 and t378) xor t386) or w1) xor (t385 xor (w63 and t381)) xor w58
        state.zzag = t434
        val t435 = ((t389 xor (w63 and t380)) or w1) xor (t387 xor (w63 and t383)) xor w8
        state.zzi = t435
        val t436 = w27.inv()
        val t437 = t414 and t436
        val t438 = w59 and (t368 xor (t366 and t436))
        val t439 = w59 and (t417 xor (t418 and t436)).inv()
        // t440 is w27 & w57 & ~w35.
        val t440 = w27 and t287
        val t441 = t408 xor t414
        state.zzae = t418 xor (t441 and t436) xor (w59 and (t372 and t436).inv()) xor
                (w35 and (w51 xor t437 xor (w59 and (t415 xor t419 xor (t392 and t436)).inv()))) xor w56
        val t442 = w59 and (t369 xor t437).inv()
        state.zzU = (w35 and (w51 xor (t410 and t436) xor (w59 and (t420 xor (w27 or t418)).inv())).inv()) xor
                (t370 xor (t412 and t436) xor t422) xor w46
        val t443 = t405 xor t428
        val t444 = t399 xor t427
        val t445 = t400 xor (t398 and t423)
        val t446 = t407 xor t426
        val t447 = t400 xor t425
        val t448 = t353 xor t357
        val t449 = t324 xor t321 xor t348 xor t352
        val t450 = t256 xor t345 xor t255
        val t451 = w27 or t411
        val t452 = w35 and (t412 xor t411 xor (t373 and t436))
        // t453 is w57 xor w35, with w27 & (w57 | w35) xored in.
        val t453 = t289 xor (w27 and t302)
        // t453 xor (t453 & ~w3) is t453 & w3, so t454 is w11 & ~(t453 & w3).
        val t454 = w11 and (t453 xor (t453 and t423)).inv()
        val t455 = t418 xor (t392.inv() and w27) xor t439 xor
                (w35 and (t441 xor (w27 and t413) xor t438).inv()) xor w6
        state.zzg = t455
        val t456 = t269 and t436
        val t457 = w27 or t289
        val t458 = w25.inv()
        val t459 = t338 and t458
        val t460 = (t446.inv() and w25) xor t447 xor w36
        state.zzK = t460
        val t461 = t421.inv()
        val t462 = t421 or t460
        val t463 = w25 or w9
        val t464 = t429 xor (t444.inv() and w25)
        // zza takes t443 only at bits where w25 is set; t445 and w0 apply at every bit.
        state.zza = t445 xor (w25 and t443) xor w0
        val t465 = t442 xor (t441 xor t451)
        val t466 = w23 and t450.inv()
        val t467 = w23 and t448.inv()
        val t468 = t449 xor w22
        state.zzw = t468
        val t469 = t433 xor t468
        // zzaN holds the xor of t433 and t468, which are stored separately in zzai and zzw.
        state.zzaN = t469
        val t470 = t468 or t433
        val t471 = t468.inv()
        val t472 = t430 xor (t424.inv() and w25)
        val t473 = t470 and t471
        // t473 is t433 & ~t468, because (t468 | t433) & ~t468 drops every t468 bit; it is the same
        // value as t474, so zzbl equals t474.
        state.zzbl = t473
        val t474 = t433 and t471
        val t475 = t433 and t468
        state.zzbd = t475
        val t476 = t475.inv() and t468
        // t476 is t468 & ~t433, the same value as t478, so zzbB and zzaX end up equal.
        state.zzbB = t476
        val t477 = t433.inv()
        val t478 = t468 and t477
        state.zzaX = t478
        val t479 = w5 and w21.inv()
        // The fields from zzbJ to zzaz use only w5, w21 and w29 (t364 is ~w5), so each is a
        // per-bit function of those three words; zzbJ, for example, is (w5 & ~w21) xor w29.
        state.zzbJ = t479 xor w29
        val t480 = w5 and t479.inv()
        // zzbG is w5 & w21, because t480 keeps the w5 bits that are outside w5 & ~w21.
        state.zzbG = t480
        val t481 = w29 and t480.inv()
        val t482 = w21 xor w5
        // zzbI is (w21 xor w5) & ~w29.
        state.zzbI = t482 xor (w29 and t482)
        val t483 = w29 and t482.inv()
        state.zzbz = t479 xor t483
        state.zzaA = w21 xor t483
        val t484 = w29 and w21
        state.zzbD = w5 xor t484
        state.zzbK = t482 xor t484
        val t485 = w21 or w5
        state.zzaF = t485 xor w29
        // zzbx is (w5 & w21) xor (w29 & ~w21 & ~w5).
        state.zzbx = t480 xor (w29 and t485.inv())
        val t486 = w21 and t364
        // zzaD is w5 | w21, the same value as t485.
        state.zzaD = w5 or t486
        val t487 = t460 and t461
        // t488 is w57 & ~w35, equal to t287, because removing w35 from w57 | w35 leaves the w57
        // bits outside w35.
        val t488 = t302 and t286
        state.zzaO = t486 xor t481
        // zzaz is w29 & w21 & w5, which is also w29 & zzbG.
        state.zzaz = w29 and (w21 and w5)
        val t489 = t465 xor t452 xor w20
        state.zzu = t489
        val t490 = t489.inv()
        val t491 = t460.inv() and t489
        val t492 = t489 xor t421
        val t493 = t489 or t460
        // t494 is (t460 & ~t489) | t421.
        val t494 = (t493 and t490) or t421
        val t495 = t491 and t461
        val t496 = t460 and t489
        // t497 is t460 & ~t489 & ~t421.
        val t497 = t460 and t490 and t461
        // t498 is t489 & ~t460, the same value as t491.
        val t498 = t496.inv() and t489
        val t499 = t498 xor t462
        val t500 = t421 or t496
        val t501 = w19 and t265
        val t502 = t496 xor t462
        val t503 = w11 and (((t269 xor (w19 and t269)) and t436) xor ((t501 xor t440) and t423)).inv()
        val t504 = t460 xor (t421 or t498)
        val t505 = t266 xor w19
        val t506 = w11 and (t272 xor (t501 and t436) xor (w3 or ((w19 and t266) xor t456)))
        val t507 = w19 and t286
        val t508 = w57 xor t507
        val t509 = t508 xor w27
        val t510 = w19 and t287
        // t511 is w19 & ~(w57 & ~w35), because t488 equals t287.
        val t511 = w19 and t488.inv()
        val t512 = w27 or t511
        val t513 = (t266 xor t510) and t436
        val t514 = w19 and t302.inv()
        // t302 and t514 share no set bits, so their xor is w57 | w35 | w19, and t515 is w57 | w35
        // | w19 | w27.
        val t515 = (t302 xor t514) or w27
        val t516 = (w3 or ((w19 and t272.inv()) xor ((t287 xor t510) and t436))) xor
                (t289 xor (w19 and t436)) xor t503 xor w38
        state.zzM = t516
        val t517 = t505 xor ((t269 xor t514) and t436) xor
                ((t508 xor (w27 and (t269 xor t511).inv())) and t423) xor t454 xor w44
        state.zzS = t517
        val t518 = t455.inv()
        // t519 is t517 | t455. For example, t517 = 0b0101 and t455 = 0b0011 give t517 & t518 =
        // 0b0100, and xoring t455 gives 0b0111.
        val t519 = (t517 and t518) xor t455
        state.zzbE = t519
        val t520 = t517 and t455
        // zzau here and zzbe two lines below both receive t520, which is t517 & t455; zzas holds
        // t455 xor t517. With zzbE (t517 | t455), the state thus holds the and, xor and or of the
        // same two values.
        state.zzau = t520
        state.zzas = t455 xor t517
        state.zzbe = t520
        val t521 = t488 xor (w19 and w35)
        val t522 = t521 xor t512 xor ((w35 xor t507) and t423) xor t506 xor w42
        state.zzQ = t522
        val t523 = t509 xor (w3 or (t515 xor (t287 xor t511))) xor
                (w11 and (t521 xor t513 xor ((t521 xor t457) and t423))) xor w24
        state.zzy = t523
        val t524 = t435.inv()
        val t525 = t523 xor t435
        val t526 = t523 and t435
        val t527 = t526.inv()
        // t528 is t435 & ~t523.
        val t528 = t435 and t527
        val t529 = t435 or t523
        state.zzs = t464 xor w18
        val t530 = w9 and (w17 and t228) and t458
        val t531 = w17 or w33
        // t532 is w17 & ~w33, because removing w33 from w17 | w33 leaves only the w17 bits outside
        // it.
        val t532 = t531 and t228
        val t533 = t532 xor t337
        val t534 = w1 and (t338 xor ((t532 xor t336).inv() and w25)).inv()
        val t535 = t531.inv()
        val t536 = w9 xor (((w33 and w17.inv()) xor (w9 and t535)) and t458)
        val t537 = t531 xor w9
        val t538 = w25 and t531
        val t539 = w17 and w33
        val t540 = t539.inv()
        // t541 is w33 & ~w17.
        val t541 = w33 and t540
        val t542 = w1 and (t537 xor (w25 or t533)).inv()
        val t543 = w1 and (t541 xor t336 xor t459).inv()
        val t544 = ((t531 xor t336 xor t530 xor (w1 and t535)) and w63.inv()) xor
                (w9 xor (w25 or t541) xor (w1 and (w17 xor t337 xor t459))) xor w40
        state.zzO = t544
        val t545 = t523 and t524
        val t546 = w17 xor w33
        val t547 = t546 xor w9 xor t463 xor (w1 and (t537 xor (w25 and t533)))
        val t548 = ((t533 xor (w9 and t540 and t458) xor t534) or w63) xor t547 xor w30
        state.zzE = t548
        val t549 = t548.inv()
        val t550 = t470 and t549
        // zzbF is t516 & (t548 | t473).
        state.zzbF = t516 and (t548 or t473)
        val t551 = t548 and t477
        val t552 = w9 and t546.inv()
        val t553 = t539 xor t552
        val t554 = ((t536 xor (w1 and (t553 xor t538).inv())) and w63) xor t547 xor w26
        state.zzA = t554
        val t555 = t554 or t421
        val t556 = t434.inv()
        val t557 = t421 xor t554
        val t558 = t434 or (t421 xor t555)
        val t559 = ((t552 xor t541 xor (t553 and t458) xor t542) or w63) xor
                (t537 xor ((t546 xor t552) and w25) xor t543) xor w12
        state.zzm = t559
        val t560 = t254 xor t347
        val t561 = t260 xor t354
        val t562 = t260 xor t347
        val t563 = t262 xor t344
        val t564 = t262 xor t343
        val t565 = t257 xor t339
        val t566 = t326 xor t328 xor t356 xor t355 xor w16
        state.zzq = t566
        val t567 = t529 xor t566
        // t568 is t523 & ~t435, the same value as t545, because t529 is t435 | t523.
        val t568 = t529 and t524
        val t569 = t529.inv() and t566
        // t570 is t529 | t566.
        val t570 = t529 xor t569
        val t571 = t523 and t566
        val t572 = t435 xor t571
        val t573 = t528 xor (t566 and t527)
        val t574 = t435 xor (t566 and t526)
        val t575 = t529 xor t571
        val t576 = t523.inv() and t566
        val t577 = t529 xor t576
        val t578 = t360 xor (w15 or t564)
        val t579 = t526 xor t569
        val t580 = w15.inv()
        val t581 = t525 xor (t524 and t566)
        val t582 = w31 and (t564 xor (t562 and t580)).inv()
        val t583 = w23 and (t563 xor (t361.inv() and w15) xor t358)
        val t584 = (w31 and (t359 xor (t565 and t580)).inv()) xor (t560 xor (t346 and t580)) xor t467 xor w50
        state.zzY = t584
        val t585 = t584 and t461
        val t586 = t434 or t585
        val t587 = t340 xor (t561 and w15)
        val t588 = t421 or t585
        // zzaW is t421 | t584: t585 is t584 & ~t421, and or-ing it with t421 brings back every
        // t584 bit. The same value is computed again as t613 for zzbO and zzbr.
        state.zzaW = t588
        val t589 = t554.inv()
        val t590 = t585 xor (t588 and t589)
        val t591 = t434 or t590
        val t592 = t522.inv()
        val t593 = t588 xor (t554 or t585)
        state.zzbi = t593
        val t594 = ((t585 xor t554).inv() and t434) xor t555
        val t595 = t555 and t556
        val t596 = t584.inv() and t421
        state.zzbc = t596
        val t597 = t596.inv() and t421
        // zzbL is t421 & t584, the same value as t606 below, because t596 is t421 & ~t584.
        state.zzbL = t597
        state.zzbt = t590 xor (t597 and t434) xor ((t597 xor t586) and t592)
        val t598 = (t588 xor t555 xor (((t554 or t596) xor t585) and t556)) or t522
        val t599 = t596 and t589
        val t600 = t596 xor t599
        // zzaV is t596 & t554, because the xor with t599 clears the t596 bits where t554 is 0.
        state.zzaV = t600
        val t601 = t522 or (t554 xor (t600 and t556))
        val t602 = t584 and t589
        val t603 = t584 xor t421
        state.zzbN = t603
        val t604 = t554 or t603
        val t605 = t421 xor t599 xor ((t599 xor t603) or t434)
        state.zzaY = t605
        val t606 = t584 and t421
        // t607 is t584 & t421 & ~t554.
        val t607 = t606 and t589
        val t608 = t596 xor t607
        state.zzav = ((t595 xor t608) and t592) xor t605
        val t609 = t489 xor t500
        val t610 = t498 xor t487
        val t611 = t493 xor t494
        val t612 = t491 xor t497
        // also first stores t607 xor t603 xor t434 in zzbP, then zzaS receives that value xor
        // t601, so the two fields differ by exactly t601.
        state.zzaS = (t607 xor t603 xor t434).also { state.zzbP = it } xor t601
        state.zzbM = t606 xor t554 xor t434 xor t598
        // also stores (t554 | t584) xor t421 in zzbq before that value is combined into zzbv.
        state.zzbv = (t594 and t592) xor (((t554 or t584) xor t421).also { state.zzbq = it } xor t591)
        state.zzap = ((t421 xor t602) and t556) xor t600 xor ((t597 xor t602 xor t558) and t592)
        val t613 = t421 or t584
        state.zzbO = t588 xor (t592 and (t613 xor t604))
        state.zzbr = t593 xor ((t597 xor (t554 or t613)) and t556) xor ((t608 xor (t557 and t556)) and t592)
        val t614 = w23 and (t578 xor (w31 and (t563 xor (w39 and t580)).inv()))
        val t615 = t342 xor w15 xor t582 xor t466 xor w28
        state.zzC = t615
        val t616 = t615.inv()
        val t617 = t492 and t616
        val t618 = t559.inv()
        // zzaB is t615 & ~t455.
        state.zzaB = t615 and t518
        val t619 = t502 xor (t611.inv() and t615) xor ((t504 xor (t615 and t492)) and t618)
        val t620 = ((t421 xor (t502.inv() and t615)) and t618) xor (t612 xor (t615 and t499))
        state.zzJ = (t619 and t556) xor t620 xor w35
        val t621 = t566 and t545
        val t622 = t545 xor t576
        val t623 = (t619.inv() and t434) xor t620 xor w49
        state.zzX = t623
        // t624 is (t517 | t455) & ~t615 and is stored in zzaK.
        val t624 = t519 and t616
        state.zzaK = t624
        // zzbp is t517 & ~t615.
        state.zzbp = t517 and t616
        state.zzaQ = t433 and (t520 xor t624)
        val t625 = t609 xor (t615 and t495.inv()) xor ((t612 xor t617) and t618)
        val t626 = t504 xor (t489 and t616) xor (t559 or (t499 xor (t610 or t615)))
        state.zzal = (t434 or t625) xor t626 xor w63
        state.zzab = (t625 and t434) xor t626 xor w53
        val t627 = t340 xor (w15 or t354)
        val t628 = t587 xor (w31 and (w15 and t563).inv()) xor t583 xor w32
        state.zzG = t628
        val t629 = t568 xor t566
        state.zzao = t566 xor (t628 and t529)
        state.zzbg = t581 xor (t572 or t628)
        state.zzaC = t567 xor t628
        val t630 = t544.inv() and t628
        state.zzbu = t630
        val t631 = t628.inv()
        state.zzaG = t570 xor (t577 and t631)
        val t632 = t622 and t631
        state.zzbA = t529 xor t632
        state.zzar = t566 and t631
        state.zzaL = t526 xor (t575 or t628)
        state.zzbH = t574 xor (t621 and t628)
        // zzba, zzaT and zzbu all hold t630, which is t628 & ~t544.
        state.zzba = t630
        state.zzaH = t579 xor (t567 or t628)
        // zzaM is t544 | t628.
        state.zzaM = t544 xor t630
        state.zzaT = t630
        // zzbm is t573 & ~t628.
        state.zzbm = t573 xor (t628 and t573)
        state.zzam = t431 and (t544 and t628).inv()
        state.zzbf = t629 xor (t567 and t631)
        state.zzbk = t525 xor (t628 and t571)
        state.zzbs = t574 xor (t573 or t628)
        state.zzaR = t525 xor t632
        val t633 = t614 xor (t627 xor (w31 and (t563 xor (t350 and t580)))) xor w54
        state.zzac = t633
        val t634 = t516 and t633.inv()
        // zzaU is t633 | t516; zzbw and zzbb both receive t634, and zzaZ and zzat both receive
        // t635.
        state.zzaU = t633 xor t634
        state.zzaI = t548 and (t633 xor t516).inv()
        val t635 = t516 and t633
        state.zzaZ = t635
        state.zzbw = t634
        state.zzbb = t634
        state.zzat = t635
        val t636 = t472 xor w14
        state.zzo = t636
        // t637 is t636 & ~t470.
        val t637 = t470 xor (t636 or t470)
        val t638 = t636.inv()
        val t639 = t469 and t638
        val t640 = t639 and t548
        val t641 = t636 or t433
        // t475 lies inside t433 and so inside t641, so zzbh is (t636 | t433) & ~(t433 & t468).
        val t642 = t475 xor t641
        state.zzbh = t642
        state.zzax = t516 and (t642 xor t550).inv()
        val t643 = (t636 or t469) xor (t548 and t641.inv())
        state.zzaE = t643
        val t644 = t474 xor t636
        state.zzaJ = t548 and t644.inv()
        val t645 = t433 and t638
        val t646 = t474 xor t645
        state.zzaP = t646 and t548
        val t647 = t469 xor (t474 and t638)
        state.zzbn = t647
        val t648 = t470 xor t641
        val t649 = (t516 and (t476 xor (t470 and t638) xor t640).inv()) xor
                ((t548 and t648.inv()) xor t647).also { state.zzbj = it }
        state.zzaq = t649
        state.zzan = (t516 and (t473 xor (t548 or t648)).inv()) xor (t644 xor t551)
        state.zzaw = ((t548 and t636) xor (t516 and (t478 xor (t548 and t645.inv())))) or t455
        state.zzad = (((t516 and ((t475 xor t639).also { state.zzbo = it } xor (t548 and (t474 xor t641).inv()))) xor
                t643) and t518) xor t649 xor w55
        val t650 = (t548 and (t469 xor t645).inv()) xor t642 xor t516 xor
                (t455 or (t637 xor (t516 and (t646 and t549)))) xor w33
        state.zzH = t650
        // zzay is t623 & ~t650 and zzbC is their xor; these are the final writes, and both use the
        // values just stored in zzX and zzH.
        state.zzay = t650.inv() and t623
        state.zzbC = t650 xor t623
    }
}
