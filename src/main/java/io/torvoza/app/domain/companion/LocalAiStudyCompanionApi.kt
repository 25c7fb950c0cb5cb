/*
 * Answers every companion request type locally with fixed Chinese templates and makes no network
 * call. respond dispatches on the request subtype. The plan and wrong-review handlers pick a reply
 * and a suggested action from counts. The conversation handler picks a prompt from keywords in the
 * latest user message and from optional progress data.
 */
package io.torvoza.app.domain.companion

class LocalAiStudyCompanionApi : AiStudyCompanionApi {
    override suspend fun respond(request: AiCompanionRequest): AiCompanionReply = when (request) {
        is AiDailyPlanRequest -> dailyPlan(request)
        is AiWrongReviewRequest -> wrongMemory(request)
        is AiConversationRequest -> conversation(request)
        is AiWordExplanationRequest -> AiCompanionReply(
            title = "记住 ${request.word}",
            message = "${request.meaning}。先看词形分段，再闭眼拼一次，最后用自己的话解释它。",
        )
    }

    private fun dailyPlan(request: AiDailyPlanRequest): AiCompanionReply {
        // The remaining counts are clamped at zero. For example, a target of 20 with 25 completed
        // gives 0, not -5.
        val newLeft = (request.newTarget - request.newCompleted).coerceAtLeast(0)
        val reviewLeft = (request.reviewTarget - request.reviewCompleted).coerceAtLeast(0)
        // The order of the branches sets the priority. Any unresolved wrong word wins. Review is
        // suggested only when both reviewLeft and dueReviews are positive, so with 0 wrongs,
        // reviewLeft 5 and dueReviews 0 the choice falls through to new words.
        return when {
            request.unresolvedWrong > 0 -> AiCompanionReply(
                title = "先处理错题",
                message = "${request.wordbookName} 还有 ${request.unresolvedWrong} 个错词。先订正它们，记忆会更稳。",
                action = AiCompanionAction.REVIEW_WRONGS,
                actionLabel = "陪我复习错题",
            )
            reviewLeft > 0 && request.dueReviews > 0 -> AiCompanionReply(
                title = "先复习，再学新词",
                message = "今天还需复习 $reviewLeft 个词。完成后再继续新词，节奏更轻松。",
                action = AiCompanionAction.START_DAILY_STUDY,
                actionLabel = "开始今日学习",
            )
            newLeft > 0 -> AiCompanionReply(
                title = "完成今天的新词",
                message = "还剩 $newLeft 个新词。保持这一小组的专注就够了。",
                action = AiCompanionAction.START_DAILY_STUDY,
                actionLabel = "继续学习",
            )
            else -> AiCompanionReply(
                title = "今天已经完成",
                message = "今日目标已经达成，可以休息，也可以自由学习。",
                action = AiCompanionAction.SESSION_COMPLETE,
            )
        }
    }

    private fun wrongMemory(request: AiWrongReviewRequest): AiCompanionReply {
        if (request.wrongWords.isEmpty()) {
            return AiCompanionReply(
                title = "错题已经清空",
                message = "当前没有待订正错词，可以继续今天的学习。",
                action = AiCompanionAction.START_DAILY_STUDY,
                actionLabel = "继续学习",
            )
        }
        // Takes up to three words in the order the list gives them, with no sorting, joined by
        // "、". For example, [a, b, c, d] gives "a、b、c".
        val first = request.wrongWords.take(3).joinToString("、") { it.word }
        return AiCompanionReply(
            title = "先抓住最常错的词",
            message = "从 $first 开始：读词、遮住释义回忆，再完整拼写一次。不要一次复习太多。",
            action = AiCompanionAction.REVIEW_WRONGS,
            actionLabel = "开始错题复习",
        )
    }

    private fun conversation(request: AiConversationRequest): AiCompanionReply {
        // Only the last user-role message is checked. With none, it is empty and no keyword branch
        // can match.
        val latestUserMessage = request.messages.lastOrNull { it.role == "user" }?.content.orEmpty()
        val progress = request.learningProgress
        val wrongWords = progress?.wrongAnswerWords.orEmpty()
        val recentWords = progress?.recentLearnedWords.orEmpty()
        // The first matching branch wins. A message containing "错" lists wrong words when there
        // are any. If there are none, a message that also contains "单词" can still match the
        // recent-words branch before the plain "错" fallback.
        val context = when {
            latestUserMessage.contains("错", ignoreCase = true) && wrongWords.isNotEmpty() ->
                "我能看到近期答错的具体单词：${wrongWords.take(6).joinToString("、") { it.word }}。先选一个：不看释义时，你能说出它的大意吗？"
            (latestUserMessage.contains("哪些", ignoreCase = true) || latestUserMessage.contains("单词", ignoreCase = true)) &&
                recentWords.isNotEmpty() ->
                "我能看到近期具体学习记录，例如：${recentWords.take(8).joinToString("、") { it.word }}。哪个词你现在最没把握？"
            latestUserMessage.contains("错", ignoreCase = true) ->
                "目前没有可列出的答错单词。你觉得今天最犹豫的是哪一题？"
            latestUserMessage.contains("复习", ignoreCase = true) ->
                "先回想再查看答案。你觉得今天最容易忘的是词义、拼写，还是发音？"
            // When progress or today is null, the comparison with 0 is false. The reply then falls
            // to the else branch and reports 0 answers.
            progress?.today?.answers == 0 ->
                "我们先从一小组开始。你想先完成复习，还是先学几个新词？"
            else ->
                "你已经完成 ${progress?.today?.answers ?: 0} 题。哪一道最犹豫？先说说你当时是怎么判断的。"
        }
        return AiCompanionReply(
            title = "英语老师",
            message = context,
        )
    }
}
