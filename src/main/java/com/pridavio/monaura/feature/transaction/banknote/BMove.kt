package com.pridavio.monaura.feature.transaction.banknote

// start에서의 딜레이 후 endsAt까지, 이징된 시간 t에 걸쳐 위치 + 변환을 from에서 to로 움직입니다.
internal data class BMove(
    val start: Double,
    val delay: Double,
    val duration: Double,
    val fromPosition: BPoint,
    val fromTransform: BAffine,
    val toPosition: BPoint,
    val toTransform: BAffine,
) {
    fun endsAt(): Double = start + delay + duration

    /**
     * This is true during the delay too, before the move visibly starts.
     */
    fun isActive(t: Double): Boolean = t < endsAt()

    // start + delay 이후의 경과 시간을 duration으로 나눈 값에 이징을 적용합니다.
    private fun progress(t: Double): Double =
        EaseInEaseOut.value((t - start - delay) / duration)

    fun position(t: Double): BPoint {
        val p = progress(t)
        return BPoint(
            x = fromPosition.x + (toPosition.x - fromPosition.x) * p,
            y = fromPosition.y + (toPosition.y - fromPosition.y) * p,
        )
    }

    // 양 끝에서는 원래 변환을 그대로 돌려주고, 그 사이에서는 회전 각도와 균일 스케일을 각각 선형 보간한 뒤
    // 다시 조합합니다.
    fun transform(t: Double): BAffine {
        val p = progress(t)
        // Exact ends return the stored matrices, keeping shear or unequal scale that angle/scale
        // interpolation would drop.
        if (p == 1.0) return toTransform
        if (p == 0.0) return fromTransform
        val angle = fromTransform.rotation + (toTransform.rotation - fromTransform.rotation) * p
        val scale = fromTransform.uniformScale + (toTransform.uniformScale - fromTransform.uniformScale) * p
        return BAffine.rotationScale(angle, scale)
    }
}
