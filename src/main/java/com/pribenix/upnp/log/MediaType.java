/*
 * Maps file extensions to MIME-style media types for audio and image files. fromFileName takes the
 * extension from a path through PathUtil, then fromExtension scans the constants in declaration
 * order. toString renders "major/sub".
 */
package com.pribenix.upnp.log;

import java.util.Arrays;
import java.util.List;

public enum MediaType
{
	/**
	 * The explicit null here leaves the extension list null, so this constant never matches an
	 * extension.
	 */
	AUDIO_UNKNOWN("audio", null),
	AUDIO_WAV("audio", "x-wav", "wav"),
	AUDIO_FLAC("audio", "flac", "flac"),
	AUDIO_WMA("audio", "x-ms-wma", "wma"),
	AUDIO_MP3("audio", "mpeg", "mp3"),
	AUDIO_OGG("audio", "ogg", "ogg"),
	AUDIO_APE("audio", "x-ape", "ape"),
	AUDIO_AAC("audio", "aac", "aac"),
	/**
	 * "m4a" resolves to this constant, rendered as "audio/mp4".
	 */
	AUDIO_ALAC("audio", "mp4", "m4a"),
	AUDIO_AIFF("audio", "aiff", "aiff", "aif"),
	AUDIO_DFF("audio", "dff", "dff"),
	AUDIO_DSF("audio", "dsf", "dsf"),
	IMAGE_UNKNOWN("image", null),
	IMAGE_JPEG("image", "jpeg", "jpg", "jpeg"),
	IMAGE_PNG("image", "png", "png");

	private String majorType = null;
	private String subType = null;
	private List<String> extensions = null;

	private MediaType(String majorType, String subType, String... extensions)
	{
		this.majorType = majorType;
		this.subType = subType;
		if (extensions != null)
			this.extensions = Arrays.asList(extensions);
	}

	public static MediaType fromFileName(String fileName)
	{
		String extension = PathUtil.getFileExtension(fileName);
		return fromExtension(extension);
	}

	/**
	 * Matching ignores case and returns the first declared constant that lists the extension; an
	 * empty extension or no match gives null.
	 */
	public static MediaType fromExtension(String extension)
	{
		MediaType mediaType = null;

		if (!extension.isEmpty())
		{
			for (MediaType type : values())
			{
				if (type.hasExtension(extension))
				{
					mediaType = type;
					break;
				}
			}
		}

		return mediaType;
	}

	public String getPrimaryExtension()
	{
		return (extensions.size() > 0) ? extensions.get(0) : null;
	}

	public boolean hasExtension(String extension)
	{
		if (extensions != null)
			for (String ext : extensions)
				if (ext.equalsIgnoreCase(extension))
					return true;

		return false;
	}

	@Override
	public String toString()
	{
		// AUDIO_MP3 renders as "audio/mpeg", while a constant without a subtype renders as just
		// "audio".
		return majorType + ((subType != null && !subType.isEmpty()) ? ("/" + subType) : "");
	}
}
