/*
 * Symbol holds one value, `symbol`, and an integer id, and implements several interfaces with it.
 * Each interface method casts `symbol` to the type it needs, so a call only works on an instance
 * built with a matching value; any other value throws ClassCastException. Only toString and zza_2
 * branch on the id, and the other methods ignore it. The last method fills a zzqk builder, turns
 * it into a sink and returns two zzik values that share the context taken from a zzcgi.
 */
package kotlinx.coroutines.internal

import android.content.Context
import android.os.Handler

import com.google.android.gms.ads.nonagon.signalgeneration.zzaa
import com.google.android.gms.internal.ads.zzccf
import com.google.android.gms.internal.ads.zzcgi
import com.google.android.gms.internal.ads.zzcig
import com.google.android.gms.internal.ads.zzco
import com.google.android.gms.internal.ads.zzcxn
import com.google.android.gms.internal.ads.zzcyx
import com.google.android.gms.internal.ads.zzddu
import com.google.android.gms.internal.ads.zzdif
import com.google.android.gms.internal.ads.zzdu
import com.google.android.gms.internal.ads.zzdy
import com.google.android.gms.internal.ads.zzet
import com.google.android.gms.internal.ads.zzezc
import com.google.android.gms.internal.ads.zzfbj
import com.google.android.gms.internal.ads.zzfbk
import com.google.android.gms.internal.ads.zzffr
import com.google.android.gms.internal.ads.zzgah
import com.google.android.gms.internal.ads.zzik
import com.google.android.gms.internal.ads.zzke
import com.google.android.gms.internal.ads.zzmm
import com.google.android.gms.internal.ads.zzox
import com.google.android.gms.internal.ads.zzqd
import com.google.android.gms.internal.ads.zzqk
import com.google.android.gms.internal.ads.zzqm
import com.google.android.gms.internal.ads.zzqw
import com.google.android.gms.internal.ads.zzrc
import com.google.android.gms.internal.ads.zzzw
import com.google.android.material.R
import com.google.common.util.concurrent.ListenableFuture

/** Shared implementation of several interfaces; `$r8$classId` selects the behaviour. */
class Symbol(val `$r8$classId`: Int, val symbol: Any?) : zzgah, zzddu, zzcig, zzfbk, zzet {
  /**
   * Id 0 wraps the string in angle brackets, so "x" gives "<x>" and a null symbol gives "<null>".
   */
  override fun toString(): String = when (`$r8$classId`) {
    0 -> "<" + (symbol as String?) + ">"
    else -> super.toString()
  }

  override fun zza(request: zzfbj): zzcxn {
    return (symbol as zzezc).zzm(request)
  }

  /**
   * Id 4 takes the message of symbol, a zzdif used as a Throwable, passes it to zzffr.zzd with
   * code 12 and hands that result to t. Id 7 passes symbol to t.zzr. Any other id only casts t,
   * which throws unless t is a zzmm or null.
   */
  override fun zza_2(t: Any?) {
    when (`$r8$classId`) {
      4 -> {
        val share_rel: Throwable = symbol as zzdif
        (t as zzcyx).zzp(zzffr.zzd(12, share_rel.message, null))
      }
      7 -> (t as zzco).zzr(symbol as zzdu?)
      else -> t as zzmm?
    }
  }

  override fun zza(): ListenableFuture<*> {
    val generator = symbol as zzaa
    // zzT gets the generator's own zzg and the "BANNER" string, and the future comes from zzc on
    // its result.
    return generator.zzT(generator.zzg, null, "BANNER", null, null).zzc()
  }

  override fun zza(description: String?, errorCode: Int, failingUrl: String?, success: Boolean) {
    val result = symbol as zzccf
    // Success completes the zzccf with null. Failure completes it with an Exception whose message
    // holds the error code, description and failing URL.
    if (success) result.zzc(null)
    else
      result.zzd(Exception("Ad Web View failed to load. Error code: " + errorCode + ", Description: " + description + ", Failing URL: " + failingUrl))
  }

  fun zza(
      handler: Handler?,
      handler2: zzke?,
      handler3: zzke?,
  ): Array<zzik> {
    val rendererSource = symbol as zzcgi
    val audioCapabilities: zzox? = zzox.zza
    val audioProcessors = arrayOf<zzdy>()
    val sinkBuilder = zzqk()
    // zzox.zza is read into a local and checked first, so a null throws before any builder field
    // is set.
    if (audioCapabilities == null)
      throw NullPointerException("Both parameters are null")
    sinkBuilder.zza = audioCapabilities
    val processorChain = zzqm(audioProcessors)
    sinkBuilder.zzd = processorChain
    R.dimen.zzf(!sinkBuilder.zzb)
    sinkBuilder.zzb = true
    if (sinkBuilder.zzd == null) {
      val audioProcessors2 = arrayOf<zzdy>()
      val emptyChain = zzqm(audioProcessors2)
      sinkBuilder.zzd = emptyChain
    }
    // zze gets a new zzqd only when it is still null.
    if (sinkBuilder.zze == null) {
      val fallback = zzqd()
      sinkBuilder.zze = fallback
    }
    val sink = zzqw(sinkBuilder)
    val context: Context = rendererSource.zzb
    // The first array element gets handler3 and the sink, and the second gets handler2. Both share
    // the context and handler.
    val audioRenderer = zzrc(context, handler, handler3, sink)
    return arrayOf<zzik>(audioRenderer, zzzw(context, handler, handler2))
  }
}
