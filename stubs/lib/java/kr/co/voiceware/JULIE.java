package kr.co.voiceware;

/**
 * Stand-in for the VoiceText voice JULIE (see VoiceText).
 */
public class JULIE extends VoiceText {
}
