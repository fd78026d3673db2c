/*
 * Describes voice data: a type string and an array of speakers, each with an index, data file,
 * gender and name; both toString methods render these fields as text.
 */
package app.speech;

import java.util.Arrays;

public class VoiceInfo {
	
	public static class Speaker {
		
		final int index;
		final String datFile;
		final String gender;
		
		final String name;
		
		public Speaker(int index, String datFile, String gender, String name) {
			this.index = index;
			this.datFile = datFile;
			this.gender = gender;
			this.name = name;
		}
		
		/**
		 * Exact, case-sensitive match; a null gender throws.
		 */
		public boolean isFemale() {
			return gender.equals("Female");
		}
		
		public boolean isMale() {
			return gender.equals("Male");
		}
		
		@Override
		public String toString() {
			return "{ index=" + index + ", name=" + name + ", dat=" + datFile + ", gender=" + gender + " }";
		}
	}
	
	public String type = null;
	public Speaker[] speakers = null;

	@Override
	public String toString() {
		return "{ type=" + type + ", speakers=" + Arrays.toString(speakers) + " }";
	}

}
