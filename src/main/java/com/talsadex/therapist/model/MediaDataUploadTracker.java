/*
 * Holds two long counters, a file length and an amount of data transferred, set through the
 * constructor or the setters; nothing here relates or bounds them.
 */
package com.talsadex.therapist.model;

public class MediaDataUploadTracker
{
	private long fileLength;

	private long transferredData;

	public MediaDataUploadTracker()
	{}

	public MediaDataUploadTracker(long fileLength, long transferredData)
	{
		this.fileLength = fileLength;
		this.transferredData = transferredData;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public void setFileLength(long fileLength)
	{
		this.fileLength = fileLength;
	}

	public long getTransferredData()
	{
		return transferredData;
	}

	public void setTransferredData(long transferredData)
	{
		this.transferredData = transferredData;
	}
}
