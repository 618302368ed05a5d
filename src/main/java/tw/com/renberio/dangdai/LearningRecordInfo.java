package tw.com.renberio.dangdai;

/***
 *  Learning Record
 */
public class LearningRecordInfo {

    /**
     * Values for one lesson, each a percentage rounded to a whole number.
     */
    int lessonProgress;         // Overall lesson progress

    int dialogProgress;         // Dialog reading progress
    int vocProgress;            // Vocabulary reading progress
    int practiceProgress;       // Practice quiz progress
    int practiceScore;          // Practice quiz score
}
