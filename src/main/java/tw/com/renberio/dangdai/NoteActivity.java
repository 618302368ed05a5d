/*
 * Edits the note attached to one lesson of a book, whose book and lesson IDs arrive as intent
 * extras. onCreate loads the stored note through the shared NoteDAO and shows it in the text field
 * with the keyboard raised. Leaving by the on-screen back button or the device back key goes
 * through exit(), which saves the trimmed text only when it differs from what was loaded. The
 * clear button asks for confirmation, then empties the field and deletes the stored note. Every
 * database action is skipped unless the DAO and both IDs are present.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class NoteActivity extends AppCompatActivity {

    String mBookID = null;
    String mLessonID = null;
    /**
     * Holds the text as last loaded or saved, and exit() compares against it to decide whether a
     * write is needed. It is never null after onCreate.
     */
    private String mNoteText = "";
    private NoteDAO mNoteDAO = null;
    private EditText mEditText;
    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_LESSON_ID_KEY = "LessonID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        // Orientation
        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            mBookID = extras.getString(BOOK_ID_KEY, null);
            mLessonID = extras.getString(BOOK_LESSON_ID_KEY, null);
        }

        mNoteDAO = NoteDAO.getSharedInstance();

        // Without both IDs or the DAO, the editor starts empty and nothing is read or saved.
        if(mNoteDAO != null && mBookID != null && mLessonID != null) {
            mNoteText = mNoteDAO.getNote(mBookID, mLessonID);
        }

        if(mNoteText == null) {
            mNoteText = "";
        }

        mEditText = (EditText)findViewById(R.id.edittext_note);

        if(mEditText != null) {
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.setText(mNoteText);
            mEditText.requestFocus();

            // Activate (show) keyboard
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        }

        // Wires the clear button. The back button is wired just below.
        initButtonHandlers();

        ImageButton backButton = (ImageButton)findViewById(R.id.btn_back);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The device back key is routed through exit() so its edit is saved too, and returning
        // true stops the default back handling from also running.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: if the note loaded as "hello" and the field now reads "hello  ", trimming makes
     * them equal and nothing is written. After a confirmed clear, both are "" so no update is made
     * either.
     */
    private void exit() {
        String text = mEditText.getText().toString().trim();

        if(mNoteText == null || text.compareTo(mNoteText) != 0) {
            mNoteText = text;

            if (mNoteDAO != null && mBookID != null && mLessonID != null) {
                mNoteDAO.updateNote(mBookID, mLessonID, mNoteText);
            }
        }

        finish();
    }

    private void initButtonHandlers() {
        ImageButton clearButton = (ImageButton)findViewById(R.id.btn_clear);
        if(clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearNoteConfirmation();
                }
            });
        }
    }

    private void showClearNoteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this);

        builder.setMessage(R.string.msg_clear_note_confirmation);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.clear,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // If the DAO or an ID is missing, confirming only closes the dialog, and
                        // the field and the stored note stay as they are.
                        if(mNoteDAO != null && mBookID != null && mLessonID != null) {
                            mNoteText = "";

                            if(mEditText != null) {
                                mEditText.setText(mNoteText);
                            }

                            // The stored note is deleted right away, not when the screen closes.
                            mNoteDAO.removeNote(mBookID, mLessonID);
                        }
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
