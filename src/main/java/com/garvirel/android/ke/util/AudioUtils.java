/*
 * Reworks MP3 files on disk: stripTags removes a leading ID3v2 block and a trailing 128-byte ID3v1
 * block, mergeAudio strips two files and joins them, and cutAudio keeps a time range using
 * per-frame byte sizes such as those readFrameSizes builds. stripTags writes an intermediate copy
 * at path+"01" and its result at path+"001", deleting only the intermediate. mergeAudio deletes
 * the two stripped copies, and cutAudio deletes its source file. Merged and cut results go to the
 * "Voice/" folder under StoragePaths.getFilesDirPath().
 */
package com.garvirel.android.ke.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class AudioUtils {
	public static String stripTags(String filePath) throws IOException{
		File inputFile=new File(filePath);
		// Both derived paths are overwritten if they already exist; the original file is only
		// read.
		File tagFile=new File(filePath+"01");
		File dstFile=new File(filePath+ "001");
		RandomAccessFile rSourceFile = new RandomAccessFile(inputFile, "r");
		FileOutputStream stream=new FileOutputStream(tagFile);
		
		byte[] buffer = new byte[3] ;
		// ID3v2 blocks begin with the three bytes "ID3".
		rSourceFile.read(buffer);
		String tag=new String(buffer);
		//说明有id3标签
		if (tag.equals("ID3")) {
			byte[] buffer2 = new byte[4];
			// The size sits at offset 6 in four bytes of 7 bits each, plus the 10-byte header:
			// bytes 00 00 02 01 give (2<<7)+1 = 257, so copying starts at byte 267.
			rSourceFile.seek(6); //标签大小字段的位置
			rSourceFile.read(buffer2);	
			int first=(buffer2[0]&0x7f)<<21;
			int sec=(buffer2[1]&0x7f)<<14;
			int thir=(buffer2[2]&0x7f)<<7;
			int fourth=(buffer2[3]&0x7f);
			int len = 10+(first+sec+thir+fourth);
			
			rSourceFile.seek(len);
			
			int count=0;
			byte[] bytes=new byte[4096];
			while (( count = rSourceFile.read(bytes)) !=-1) {
				stream.write(bytes, 0, count);
			}
			stream.close();
			rSourceFile.close();

		} else {
			// Rewinds past the 3-byte probe so the whole file is copied unchanged.
			rSourceFile.seek(0);
			int count=0;
			byte[] bytes=new byte[4096];
			while (( count = rSourceFile.read(bytes)) !=-1) {
				stream.write(bytes, 0, count);
			}
			stream.close();
			rSourceFile.close();
		}
		
		
		RandomAccessFile randomAccessFile = new RandomAccessFile(tagFile, "rw");
		// 读取末尾128字节的标识头，看是否含有TAG标签
	    byte[] endBuffer = new byte[3] ;
	    // Files shorter than 128 bytes give a negative offset, and seek() throws IOException; the
	    // intermediate file is closed and deleted first.
	    try {
	    	randomAccessFile.seek(randomAccessFile.length()-128);
	    } catch (IOException e) {
	    	randomAccessFile.close();
	    	tagFile.delete();
	    	throw e;
	    }
	    randomAccessFile.read(endBuffer);
	    String endTag=new String(endBuffer);
	    // With no "TAG" at length-128, the intermediate copy is passed through whole.
	    if (!endTag.equals("TAG")) {
	    	FileOutputStream outputStream=new FileOutputStream(dstFile);
	    	int count=0;
			byte[] bytes=new byte[4096];
			randomAccessFile.seek(0);
			while (( count = randomAccessFile.read(bytes)) !=-1) {
				outputStream.write(bytes, 0, count);
			}
			randomAccessFile.close();
			outputStream.close();
	    }else {
	    	FileOutputStream outputStream=new FileOutputStream(dstFile);
	    	randomAccessFile.seek(0);
	    	// Writes everything but the last 128 bytes: a 10,000-byte file gives a 9,872-byte
	    	// result.
	    	long len=randomAccessFile.length()-128;
    		byte[] body = new byte[(int) len];
    		randomAccessFile.read(body);
    		outputStream.write(body);
    		
			randomAccessFile.close();
			outputStream.close();
		}
		
		// Only the "001" file survives; the input at filePath is left as it was.
		if (tagFile.exists()) {
			tagFile.delete();
		}
		return dstFile.getAbsolutePath();
	}

	
	public static String mergeAudio(String filePath1,String filePath2,String sourceFileName) throws IOException {
		// Both inputs are stripped first so no tag bytes end up in the middle of the joined
		// stream.
		String basePath1=stripTags(filePath1);
		String basePath2=stripTags(filePath2);
		
		File sourceFile1=new File(basePath1);
		File sourceFile2=new File(basePath2);
		//保存到文件夹里面
		String folderPath=StoragePaths.getFilesDirPath()+"Voice/";
		File folder=new File(folderPath);
		folder.mkdirs();
		//合并后的文件
		File destFile=new File(folderPath+sourceFileName+"(合并)"+".mp3");
		
		//先把第一段的内容赋值给合并的文件
		FileInputStream inputStream1 = new FileInputStream(sourceFile1);
		// Truncates any earlier result of the same name; the second part is then added by
		// reopening in append mode.
		FileOutputStream outputStream=new FileOutputStream(destFile);
		int count2=0;
		byte[] bytes2=new byte[4096];
		while ((count2=inputStream1.read(bytes2)) !=-1) {
			outputStream.write(bytes2, 0, count2);
		}
		inputStream1.close();
		outputStream.close();
		
		//再追加把第二段的内容追加
		FileInputStream inputStream2 = new FileInputStream(sourceFile2);
		FileOutputStream outputStream2=new FileOutputStream(destFile,true);
		int count3=0;
		byte[] bytes3=new byte[4096];
		while ((count3=inputStream2.read(bytes3)) !=-1) {
			outputStream2.write(bytes3, 0, count3);
		}
		inputStream2.close();
		outputStream2.close();
		
		// These are the stripped copies; the files at filePath1 and filePath2 are kept.
		if (sourceFile1.exists()) {
			sourceFile1.delete();
		}
		if (sourceFile2.exists()) {
			sourceFile2.delete();
		}
		
		return destFile.getAbsolutePath();
	}
	
	
	public static String cutAudio(String filePath,String fileName,List<Integer> frameSize,double startTime,double endTime) throws IOException{
		// 把已经存在的文件进行切割
		File sourceFile = new File(filePath);
		String folderPath=StoragePaths.getFilesDirPath()+"Voice/";
		File folder=new File(folderPath);
		folder.mkdirs();
		// 切割的时间段内对应的帧数
		int startValue=(int) (startTime/(1152/44100.0));
		int endValue=(int) Math.round((float) endTime/(1152/44100.0));
		
		// An invalid range returns null before anything is written or deleted; endValue may equal
		// the list size to cut through the last frame.
		if (startValue>endValue || startValue<0 || endValue<0 || endValue>frameSize.size()) {
			return null;
		}
		//记录起始时间和终止时间的帧所对应的的字节的数
		long startByteNum=0;
		// Byte offsets are sums of the sizes of earlier frames: with every frame 104 bytes, frames
		// 38 to 77 span bytes 3,952 to 8,008, a length of 4,056.
		for (int i = 0; i < startValue; i++) {
			startByteNum=startByteNum+frameSize.get(i);
		}
		
		long endByteNum=0;
		for (int i = 0; i < endValue; i++) {
			endByteNum =endByteNum+frameSize.get(i);
		}
		//保存不同的文件到文件夹里面
		// 读取源文件
		RandomAccessFile rSourceFile = new RandomAccessFile(sourceFile, "rw");
		
		rSourceFile.seek(startByteNum);
		File destFile=new File(folderPath+fileName+"(切割)"+".mp3");//新生成的文件显示在文件里面
		FileOutputStream outputStream = new FileOutputStream(destFile);
		// The whole slice is read into one in-memory array of this length.
		int length=(int) (endByteNum-startByteNum);
		byte[] buffer=new byte[length];
		rSourceFile.read(buffer);
		outputStream.write(buffer);
		rSourceFile.close();
		outputStream.close();
		
		//把原来的文件删除了
		if (sourceFile.exists()) {
			// The source file is removed after a successful cut, so filePath cannot be reused
			// afterwards.
			sourceFile.delete();
		}
		
		return destFile.getAbsolutePath();
	}

	/**
	 * Assumes the file begins at a frame header. A missing or unreadable file gives an empty list.
	 * The last entry may extend past the end of the file.
	 */
	public static List<Integer> readFrameSizes(String filePath) {
		File sourceFile = new File(filePath);
		RandomAccessFile rSourceFile = null;
		
		List<Integer> frameSize=new ArrayList<>();
		// 读取源文件
		try {
			rSourceFile = new RandomAccessFile(sourceFile, "r");
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return frameSize;
		}
		// i is the byte offset of the current frame; each pass reads one 4-byte header there and
		// steps by the size it computes.
		int i=0;
		while (i<sourceFile.length()) {
			byte[] header = new byte[4] ;
			// Seek or read errors are only logged; the loop goes on with the fresh header array,
			// which is all zeros.
			try {
				rSourceFile.seek(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				rSourceFile.read(header);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Bit 1 of the third header byte adds one byte, so each entry is 104 or 105.
			int sample=header[2] >> 1 & 1;
			int frame_length=114;
			int frame_size=(frame_length-10)+sample ;
			
			frameSize.add(frame_size);
			i=i+frame_size;
		}
		try {
			rSourceFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return frameSize;
	}
}
