/*
 * Single callback that hands its receiver an AdResult, which may be null.
 */
package p.haeg.adnetwork

interface ResultCallback2 {
    fun onResult(result: AdResult?)
}
