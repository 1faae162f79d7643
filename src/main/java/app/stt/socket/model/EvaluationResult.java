/*
 * Carries one pronunciation-evaluation result: the input settings plus per-result, per-word and
 * per-phoneme scores and positions. It moves between Android components through Parcel, where the
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. The
 * two-dimensional arrays are framed by writeIntMatrix on the way out and readIntMatrix on the way
 * in. toString renders every field for logging and prints null for missing arrays.
 */
package app.stt.socket.model;

import android.os.Parcel;
import android.os.Parcelable;

import text.StringHelper;

import java.io.Serializable;

/**
 * Also Serializable, so Java serialization carries every field, scoreGrade included, independently
 * of the Parcel format.
 */
public class EvaluationResult implements Serializable, Parcelable {
	
	/* 음성평가결과정보 */
    
	public int inputLevel;
	public int inputProfile;
	public int pauseThreshold;
	public int textForm;
	public String inputText = "";
	
	/*S*********stt result*********************************************************************************************************/
	public int resultCount = 0;
	public String[] resultStrings = null;
	/**
	 * Printed by toString and kept by Java serialization, but neither written nor read by the
	 * Parcel methods, so a copy rebuilt from a Parcel has it null.
	 */
	public String scoreGrade = null;
	public int[] resultScores = null;
	public int totalScore = 0;
	public int wordCount = 0;
	public String[] words = null;
	public int[] wordScores = null;					//단어별
	/**
	 * One row per word; toString reads indices 0 and 1 of each row, so every row needs at least
	 * two entries.
	 */
	public int[][] wordPositions = null;		//단어별
	public String[] phonemesInWord = null;
	public int[] phonemeCounts = null;
	/**
	 * Rows may be null: toString prints them as null, and writeIntArray and createIntArray carry a
	 * null row through a Parcel as null.
	 */
	public int[][] phonemeScores = null;
	public int[][] phonemePositions = null;
	public int[] wordStress = null;
	public int epd = 0;
	public int[] epdPositions = null;
	public int snr = 0;
	public int epdSampleCount = 0;
	public int wpm = 0;
	/*E*********stt result*********************************************************************************************************/
	
	public static final Parcelable.Creator<EvaluationResult> CREATOR = new Parcelable.Creator() {
		// The Parcel framework calls this to rebuild an instance; all reading is delegated to the
		// Parcel constructor.
		public EvaluationResult createFromParcel(Parcel in) {
			return new EvaluationResult(in);
		}
		
		// Returns an array of the requested size filled with nulls.
		public EvaluationResult[] newArray(int size) {
			return new EvaluationResult[size];
		}
	};
	
	/**
	 * Leaves every array null, numbers zero and inputText empty, so toString prints null for each
	 * array.
	 */
	public EvaluationResult() {
		
	}
	
	/**
	 * Must read in the same sequence as writeToParcel; for example words comes before wordCount on
	 * both sides, and changing one side alone would shift every value read after it.
	 */
	public EvaluationResult(Parcel sIn) {
		inputLevel = sIn.readInt();
		inputProfile = sIn.readInt();
		pauseThreshold = sIn.readInt();
		textForm = sIn.readInt();
		inputText = sIn.readString();
	
		resultCount = sIn.readInt();
		resultStrings = sIn.createStringArray();
		resultScores = sIn.createIntArray();
		totalScore = sIn.readInt();
		words = sIn.createStringArray();		
		wordCount = sIn.readInt();
		wordScores = sIn.createIntArray();
		wordPositions = readIntMatrix(sIn);
		phonemesInWord = sIn.createStringArray();
		phonemeCounts = sIn.createIntArray();
		phonemeScores = readIntMatrix(sIn);
		phonemePositions = readIntMatrix(sIn);
		
		// The order here is epd, epdSampleCount, snr, which differs from the declaration order; it
		// matches writeToParcel and has to keep matching.
		epd = sIn.readInt();
		epdSampleCount = sIn.readInt();
		snr = sIn.readInt();
		epdPositions = sIn.createIntArray();
		wordStress = sIn.createIntArray();
		wpm = sIn.readInt();
	}
	
	/**
	 * Reads a row count, then that many int arrays. For {{1,2},{3}}, writeIntMatrix leaves 2, then
	 * [1,2], then [3] in the Parcel, and this returns a new two-row matrix; a row written as null
	 * comes back null.
	 */
	public int[][] readIntMatrix(Parcel sIn) {
		int array[][] = null;
		int length = sIn.readInt();
		array = new int[length][];
		
		for(int i = 0; i < length; i++)
			array[i] = sIn.createIntArray();
		
		return array;
	}
	
	/**
	 * array itself must be non-null because its length is read first, so writeToParcel needs
	 * wordPositions, phonemeScores and phonemePositions set; single rows may be null.
	 */
	public void writeIntMatrix(Parcel sOut, int[][] array) {
		sOut.writeInt(array.length);
		for(int i = 0; i < array.length; i++) {
			sOut.writeIntArray(array[i]);
		}
	}
	
	/**
	 * Returns 0 because the Parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Plain arrays written with writeStringArray or writeIntArray may be null and are restored as
	 * null; the three matrices go through writeIntMatrix, which does not accept null.
	 */
	public void writeToParcel(Parcel sOut, int flags) {
		sOut.writeInt(inputLevel);
		sOut.writeInt(inputProfile);
		sOut.writeInt(pauseThreshold);
		sOut.writeInt(textForm);
		sOut.writeString(inputText);
		
		sOut.writeInt(resultCount);
		sOut.writeStringArray(resultStrings);
		sOut.writeIntArray(resultScores);
		sOut.writeInt(totalScore);
		sOut.writeStringArray(words);
		sOut.writeInt(wordCount);					//단어별
		sOut.writeIntArray(wordScores);				//단어별
		writeIntMatrix(sOut, wordPositions);		//단어별
		sOut.writeStringArray(phonemesInWord);
		sOut.writeIntArray(phonemeCounts);
		writeIntMatrix(sOut, phonemeScores);
		writeIntMatrix(sOut, phonemePositions);
		
		sOut.writeInt(epd);
		sOut.writeInt(epdSampleCount);
		sOut.writeInt(snr);
		sOut.writeIntArray(epdPositions);
		sOut.writeIntArray(wordStress);
		sOut.writeInt(wpm);
	}
	
	@Override
	public String toString() {
		// Output has one labelled line per item; for example, resultScores {90,80} prints as
		// result_score[2] : {90,80,}, since a comma follows each element.
		StringBuilder result = null;
		
		result = new StringBuilder();
		result.append("result_cnt : ").append(resultCount).append("\n");
		
		if (resultStrings == null) {
			result.append("result_string:null");
		} else {
			result.append(StringHelper.newBuilder("result_string[").append(resultStrings.length).append("] : {").toString());
			for(int j=0; j < resultStrings.length; j++)
				result.append(StringHelper.newBuilder("").append(resultStrings[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		result.append("score_grade : ").append(scoreGrade).append("\n");
		
		if (resultScores == null) {
			result.append("result_score:null");
		} else {
			result.append(StringHelper.newBuilder("result_score[").append(resultScores.length).append("] : {").toString());
			for(int j=0; j < resultScores.length; j++)
				result.append(StringHelper.newBuilder("").append(resultScores[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		result.append("total_score : ").append(totalScore).append("\n");
		result.append("word_cnt : ").append(wordCount).append("\n");
		
		if (words == null) {
			result.append("word:null");
		} else {
			result.append(StringHelper.newBuilder("word[").append(words.length).append("] : {").toString());
			for(int j=0; j < words.length; j++)
				result.append(StringHelper.newBuilder("").append(words[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		if (wordScores == null) {
			result.append("word_score:null");
		} else {
			result.append(StringHelper.newBuilder("word_score[").append(wordScores.length).append("] : {").toString());
			for(int j=0; j < wordScores.length; j++)
				result.append(StringHelper.newBuilder("").append(wordScores[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		if (wordPositions == null) {
			result.append("word_position:null");
		} else {
			// The [2] in the label is fixed text, and the loop reads only columns 0 and 1 of each
			// row, whatever the row length.
			result.append(StringHelper.newBuilder("word_position[").append(wordPositions.length).append("][2] : {").toString());
			for(int j = 0; j < wordPositions.length; j++)
				result.append(StringHelper.newBuilder("{").append(wordPositions[j][0]).append(",").append(wordPositions[j][1]).append("},").toString());
			result.append("}");
		}
		result.append("\n");
		
		if (phonemesInWord == null) {
			result.append("phoneme_in_word:null");
		} else {
			result.append(StringHelper.newBuilder("phoneme_in_word[").append(phonemesInWord.length).append("] : {").toString());
			for(int j=0; j < phonemesInWord.length; j++)
				result.append(StringHelper.newBuilder("").append(phonemesInWord[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		if (phonemeCounts == null) {
			result.append("phoneme_cnt_in_word: null");
		} else {
			result.append(StringHelper.newBuilder("phoneme_cnt_in_word[").append(phonemeCounts.length).append("] : {").toString());
			for(int j=0; j < phonemeCounts.length; j++)
				result.append(StringHelper.newBuilder("").append(phonemeCounts[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		if (phonemeScores == null) {
			result.append("phoneme_score_in_word: null");
		} else {
			result.append(StringHelper.newBuilder("phoneme_score_in_word[").append(phonemeScores.length).append("] : {").toString());
			// Each row is checked for null and printed as {null}, so a word without phoneme data
			// still renders.
			for(int i=0; i < phonemeScores.length; i++) {
				result.append("{");
				if (phonemeScores[i] == null) {
					result.append("null");
				} else {
					for(int j=0; j < phonemeScores[i].length; j++)
						result.append(StringHelper.newBuilder("").append(phonemeScores[i][j]).append(",").toString());
				}
				result.append("},");
			}
			result.append("}");
		}
		result.append("\n");
		
		if (phonemePositions == null) {
			result.append("phoneme_position_in_word: null");
		} else {
			result.append(StringHelper.newBuilder("phoneme_position_in_word[").append(phonemePositions.length).append("] : {").toString());
			for(int i=0; i < phonemePositions.length; i++) {
				result.append("{");
				if (phonemePositions[i] == null) {
					result.append("null");
				} else {
					for(int j=0; j < phonemePositions[i].length; j++)
						result.append(StringHelper.newBuilder("").append(phonemePositions[i][j]).append(",").toString());
				}
				result.append("},");
			}
			result.append("}");
		}
		result.append("\n");
		
		if (wordStress == null) {
			result.append("word_stress: null");
		} else {
			result.append(StringHelper.newBuilder("word_stress[").append(wordStress.length).append("] : {").toString());
			for(int j=0; j < wordStress.length; j++)
				result.append(StringHelper.newBuilder("").append(wordStress[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		result.append("bEPD : ").append(epd).append("\n");
		if (epdPositions == null) {
			result.append("EPD_position: null");
		} else {
			result.append(StringHelper.newBuilder("EPD_position[").append(epdPositions.length).append("] : {").toString());
			for(int j=0; j < epdPositions.length; j++)
				result.append(StringHelper.newBuilder("").append(epdPositions[j]).append(",").toString());
			result.append("}");
		}
		result.append("\n");
		
		result.append("EPD_sample_cnt : ").append(epdSampleCount).append("\n");
		result.append("nSNR : ").append(snr).append("\n");
		result.append("wpm : ").append(wpm).append("\n");
		// Input settings are printed last, after the result fields, although they are declared and
		// parceled first.
		result.append("nInputLevel : ").append(inputLevel).append("\n");
		result.append("nInputProfile : ").append(inputProfile).append("\n");
		result.append("nInputPauseThreshold : ").append(pauseThreshold).append("\n");
		result.append("iTextForm : ").append(textForm).append("\n");
		result.append("szInputText : ").append(inputText).append("\n");
		
		return result.toString();
	}
}
