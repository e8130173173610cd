package kr.torlatix.callback

internal class EditScheduledTemplate(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (Template) -> Unit {
    override fun invoke(t: Template) {
        // Body and attachCard always come from the template, while the image fields change only
        // when the template has images.
        activity.update(
            scheduled.copy(
                body = t.body,
                // 템플릿에 이미지가 있으면 사진으로 전환,
                // 없으면 기존 보내는 방식 유지.
                sendMethod = if (t.imageUris.isNotEmpty()) "image" else scheduled.sendMethod,
                // 템플릿 사진을 예약으로 복사. 문구만 템플릿이면 기존 사진을 지우지 않는다.
                imageUris = if (t.imageUris.isNotEmpty()) t.imageUris else scheduled.imageUris,
                attachCard = t.attachCard,
            )
        )
    }
}
