/*
 * Plain holder for a sentence's texts, picture names, and begin and end times.
 */
package tw.com.renberio.dangdai;

public class TagInfo {
    String orgText;
    String trlText;

    String org2Text;

    String pinyinText;

    String picNameS;
    String picNameT;

    float sentenceBeginTime;
    float sentenceEndTime;
}
