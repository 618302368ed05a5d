/*
 * Pairs a volume ID with the ID of its book.
 */
package tw.com.renberio.dangdai;

public class BookVolumeInfo {
	String volumeID;
	String bookID;
	
	public BookVolumeInfo(String volumeID, String bookID)
	{
		this.volumeID = volumeID;
		this.bookID = bookID;
	}
}
