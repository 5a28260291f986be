package model;

/**
 * One sentence of a textbook unit, filled by TextbookMain from the sentence list reply (118): its
 * section and group, audio file and time range in seconds, texts, the score shown for it (score:
 * shields 0..5, -1 not scored yet) and what the list shows of it.
 */
public class TextInfo {
    public int index, sectionNum, groupId, totalScore, level, sentenceType, flag, score;
    public double startTime, endTime, playStart, playEnd;
    public boolean isPlaying, showDetail;
    public int showTextMode;
    public String groupTitle, sectionTitle, audioName, sentenceText, translation, englishText, chineseText, phonetic;
    public String keyword, hint, recordUrl, playUrl, sentenceKey, extraText, wavUrl, audioUrl2, iconUrl;
    public String scoreValue, scoreUnit;
    public String text20, text21, text22, text23, text25, text26, text27, text28, text29, text31, text35, text37, text38, text39, text40;
}
