/*
 * Plain mutable holder for one quiz result: a row id plus four strings.
 */
package tw.com.renberio.dangdai;

public class PracticeQuizResultEntry {
    public long rowId;

    public String qid;
    public String menuId;
    public String userAnswer;
    public String correctAnswer;
}
