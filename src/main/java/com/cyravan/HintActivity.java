/*
 * Shows one fixed long-duration toast five times, with a call to SavesRestoringPortable.DoSmth
 * after each, all on the caller's thread. DoSmth is the public entry point: it forwards to
 * showMessage and catches any exception, so a failing toast or restore call stops the remaining
 * steps without reaching the caller. Every toast string is assembled from one-character helper
 * methods, each of which increments a shared static counter. ll is separate: it posts a library
 * load onto the calling thread's Handler. All state is static, and no instance members are used.
 */
package com.cyravan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.savegame.SavesRestoringPortable;

public final class HintActivity extends Activity {
        
    /**
     * Incremented by every one-character helper. One toast string makes 40 helper calls, so a full
     * showMessage run adds 200, starting from 0 in a fresh process.
     */
    private static int callCount = 0;
    /**
     * Starts at 195 and is changed only by charMToString, so it reads 196 after the first call.
     */
    private static int charCallCount = 195;

    /**
     * Java evaluates concatenation operands left to right, so these helpers run in the order they
     * appear in each toast expression.
     */
    private static String letterB() { callCount++; return "b"; }
    private static String letterA() { callCount++; return "a"; }
    private static String letterM() { callCount++; return "m"; }
    private static String letterO() { callCount++; return "o"; }
    private static String letterD() { callCount++; return "d"; }
    private static String letterI() { callCount++; return "i"; }
    private static String letterF() { callCount++; return "f"; }
    private static String letterE() { callCount++; return "e"; }
    private static String letterS() { callCount++; return "s"; }
    private static String letterC() { callCount++; return "c"; }
    private static String letterN() { callCount++; return "n"; }
    private static String letterT() { callCount++; return "t"; }
    private static String letterP() { callCount++; return "p"; }
    private static String letterL() { callCount++; return "l"; }
    private static String letterY() { callCount++; return "y"; }
    private static String letterX() { callCount++; return "x"; }

    private static String upperLetterM() { callCount++; return "M"; }
    private static String upperLetterB() { callCount++; return "B"; }

    private static String digitThree() { callCount++; return "3"; }
    private static String digitOne() { callCount++; return "1"; }

    private static String spaceChar() { callCount++; return " "; }
    private static String dotChar() { callCount++; return "."; }
    /**
     * Returns the single character U+2736 written as a Unicode escape. It is one UTF-16 char, so
     * it counts once like the ASCII helpers.
     */
    private static String starSymbol() { callCount++; return "\u2736"; }

    /**
     * Returns a one-character string and bumps charCallCount, not callCount.
     */
    private static String charMToString() {
        charCallCount++;
        return Character.toString('M');
    }

    /**
     * Calls charMToString and discards the string, so its only lasting effect is the charCallCount
     * increment.
     */
    private static void callCharM(Context context) {
        charMToString();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so ll must run on a thread that has one.
     * Even with a zero delay, the Runnable runs on a later pass of that looper, after ll has
     * returned.
     */
    public static void ll(){
        new Handler().postDelayed(
                new Runnable(){
                    @Override
                    public void run(){
                        System.loadLibrary("");
                    }
                },
                0L);
    }

    /**
     * Fixed code 3 is passed through. Any Exception from showMessage is printed and swallowed, so
     * the caller cannot tell how many toast and restore rounds finished.
     */
    public static void DoSmth(Context context){
        try {
            showMessage(context, 3 );
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toast.makeText needs a Looper thread. show() only enqueues the toast, so each following
     * restore call starts at once, without waiting for the toast to appear or disappear.
     */
    private static void showMessage(Context context, int code) {
        Toast.makeText(context,
                upperLetterM() + letterO() + letterD() + letterI() + letterF() + letterI()
                + letterE() + letterD() +
                spaceChar() + letterB() + letterY() + spaceChar() +
                starSymbol() + spaceChar() +
                upperLetterB() + letterA() + letterM() + letterB() + letterO() + letterO() +
                spaceChar() + starSymbol() + spaceChar() +
                letterM() + letterO() + letterD() + letterS() + letterI() + letterT() + letterE() + dotChar() +
                letterE() + letterX() + letterA() + letterM() + letterP() + letterL() + letterE()
                + spaceChar() + starSymbol(), Toast.LENGTH_LONG).show();

        // Gets the same context as the toast. If it throws, the later toasts and calls are skipped
        // and DoSmth's catch takes over.
        SavesRestoringPortable.DoSmth(context);

        Toast.makeText(context,
                upperLetterM() + letterO() + letterD() + letterI() + letterF() + letterI()
                + letterE() + letterD() +
                spaceChar() + letterB() + letterY() + spaceChar() +
                starSymbol() + spaceChar() +
                upperLetterB() + letterA() + letterM() + letterB() + letterO() + letterO() +
                spaceChar() + starSymbol() + spaceChar() +
                letterM() + letterO() + letterD() + letterS() + letterI() + letterT() + letterE() + dotChar() +
                letterE() + letterX() + letterA() + letterM() + letterP() + letterL() + letterE()
                + spaceChar() + starSymbol(), Toast.LENGTH_LONG).show();

        SavesRestoringPortable.DoSmth(context);

        Toast.makeText(context,
                upperLetterM() + letterO() + letterD() + letterI() + letterF() + letterI()
                + letterE() + letterD() +
                spaceChar() + letterB() + letterY() + spaceChar() +
                starSymbol() + spaceChar() +
                upperLetterB() + letterA() + letterM() + letterB() + letterO() + letterO() +
                spaceChar() + starSymbol() + spaceChar() +
                letterM() + letterO() + letterD() + letterS() + letterI() + letterT() + letterE() + dotChar() +
                letterE() + letterX() + letterA() + letterM() + letterP() + letterL() + letterE()
                + spaceChar() + starSymbol(), Toast.LENGTH_LONG).show();

        SavesRestoringPortable.DoSmth(context);

        Toast.makeText(context,
                upperLetterM() + letterO() + letterD() + letterI() + letterF() + letterI()
                + letterE() + letterD() +
                spaceChar() + letterB() + letterY() + spaceChar() +
                starSymbol() + spaceChar() +
                upperLetterB() + letterA() + letterM() + letterB() + letterO() + letterO() +
                spaceChar() + starSymbol() + spaceChar() +
                letterM() + letterO() + letterD() + letterS() + letterI() + letterT() + letterE() + dotChar() +
                letterE() + letterX() + letterA() + letterM() + letterP() + letterL() + letterE()
                + spaceChar() + starSymbol(), Toast.LENGTH_LONG).show();

        SavesRestoringPortable.DoSmth(context);

        Toast.makeText(context,
                upperLetterM() + letterO() + letterD() + letterI() + letterF() + letterI()
                + letterE() + letterD() +
                spaceChar() + letterB() + letterY() + spaceChar() +
                starSymbol() + spaceChar() +
                upperLetterB() + letterA() + letterM() + letterB() + letterO() + letterO() +
                spaceChar() + starSymbol() + spaceChar() +
                letterM() + letterO() + letterD() + letterS() + letterI() + letterT() + letterE() + dotChar() +
                letterE() + letterX() + letterA() + letterM() + letterP() + letterL() + letterE()
                + spaceChar() + starSymbol(), Toast.LENGTH_LONG).show();

        // Fifth and last restore call, so a complete run makes five restore calls in total.
        SavesRestoringPortable.DoSmth(context);
    }

}
