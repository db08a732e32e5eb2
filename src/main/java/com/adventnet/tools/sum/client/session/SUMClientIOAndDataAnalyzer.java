/*
 * Drives the client side of a service pack update exchange: process receives each server reply and
 * returns the bytes of the next request, or null when the exchange should stop. Replies and
 * requests are object streams that open with an int code, and replies 1, 2, 4 and 6 lead to
 * requests 2, 3 and 5. A status reply writes the pending pack list to insdet.tmp under the Patch
 * directory. The download path reads that list back to choose each pack, streams each file frame
 * by frame into the same directory, then sets an exit status. The fields carry the download
 * position, the last request code and the retry count from one call to the next, so init must run
 * first and replies must be handed in one at a time.
 */
package com.adventnet.tools.sum.client.session;

import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.common.api.SUMAPIManager;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * One instance holds the state of a single exchange; the fields below are read and rewritten
 * across successive process calls.
 */
public class SUMClientIOAndDataAnalyzer 
									implements SUMIOAndDataAnalyzer
{
	/**
	 * Number of consecutive null replies to a frame request that are retried; init may replace it,
	 * and zero or a negative value makes the first failure final.
	 */
	private int MAX_RETRY_COUNT = 5;
	/**
	 * Frame size sent with request 3; a start-download reply overwrites it with the server's
	 * value, so later requests reuse whatever the server last sent.
	 */
	private int BUFFER_SIZE = 8192;
	/**
	 * Starts true, but init replaces it with Boolean.valueOf of the property, so a missing
	 * DiskSpaceCheckEnabled entry turns the check off.
	 */
	private  boolean diskSpaceCheckEnabled = true;
	
	/**
	 * Full path of the pack being downloaded, set by startDownLoad and used both to write frames
	 * and to find the pack's position in the download list.
	 */
	private String patchFileName = null;
	/**
	 * Count of frames written, used only in log messages; no shown code resets it between packs.
	 */
	private long downloadedFrame = 0;
	private long startTime = 0;
	/**
	 * Offset of the next byte to write and to request; it advances by each frame's actual length,
	 * not by BUFFER_SIZE.
	 */
	private long filePos = 0;
	private long fileSize = 0;
	/**
	 * Code of the last request built, which lets process tell what failed when a reply is null;
	 * the initial -1 matches no branch there.
	 */
	private int lastRequest = -1;
	/**
	 * Consecutive failures for the current frame; every frame that arrives resets it to 0.
	 */
	private int retryCount = 0;
	private boolean autoUpdate = false;
	private boolean smartRevert = false;
	private boolean autoRevert = false;
	
	/**
	 * Reads configuration strings from props; a missing entry is null, which Integer.parseInt
	 * rejects with NumberFormatException and Boolean.valueOf maps to false, so numbers keep their
	 * defaults while flags become false.
	 */
	public void init(Properties props)
	{
		String bufferSize 		= (String) props.get("BufferSize");
		String maxRetryCount 	= (String) props.get("MaxRetryCount");
		String checkDiskSpace 	= (String) props.get("DiskSpaceCheckEnabled");
		String doAutoUpdate 	= (String) props.get("AutoUpdate");
		String smartRevert	 	= (String) props.get("SmartRevert");
		String autoRevert		= (String) props.get("AutoRevert");

		int bufSize = 0;
		try
		{
			bufSize = Integer.parseInt(bufferSize);
		}
		catch(NumberFormatException e)
		{}
		try
		{
			MAX_RETRY_COUNT  = Integer.parseInt(maxRetryCount);
		}
		catch(NumberFormatException e)
		{}
		// Any missing, non-numeric, zero or negative BufferSize keeps 8192 and logs the failure;
		// for example "abc" and "-1" both leave BUFFER_SIZE unchanged.
		if ( bufSize > 0)
		{
			BUFFER_SIZE = bufSize;
		}
		else
		{
			SUMLogManager.fail("The buffer size value in conf file is 0. Using default buffer size 8192 bytes");
		}

		diskSpaceCheckEnabled = Boolean.valueOf(checkDiskSpace).booleanValue();
		autoUpdate = Boolean.valueOf(doAutoUpdate).booleanValue();
		this.smartRevert = Boolean.valueOf(smartRevert).booleanValue();
		this.autoRevert = Boolean.valueOf(autoRevert).booleanValue();
	}

	/**
	 * Synchronized because every branch reads and updates the shared download fields. A null reply
	 * is interpreted through lastRequest; otherwise the reply's leading int selects the handler.
	 * Any exception, including an unexpected class in the reply, requests a revert, sets exit
	 * status 100 and returns null unless a handler had already produced a result.
	 */
	public synchronized byte[] process(byte[] data)
	{
		byte retVal[] = null;
		ObjectInputStream inStream = null;
		try
		{
			// a null reply means the last request sent to the server failed
			if ( data == null )
			{
				if ( lastRequest == 2 )
				{
					SUMClientUtil.showError( "Unable to get Service Pack details from server","DownLoad Error" );
					SUMLogManager.fail("Unable to get Service Pack details from server");
					SUMClientUtil.setExitStatus(100);
					return null;
				}
				else if ( lastRequest == 3 )
				{
					SUMClientUtil.showError( "Unable to download Service Pack from server","DownLoad Error" );
					SUMLogManager.fail("Unable to download Service Pack from server");
					SUMClientUtil.setExitStatus(100);
					return null;
				}
				else if ( lastRequest == 5 )
				{
					// Gives up when the retries are spent or the file is already complete; with
					// MAX_RETRY_COUNT 5, failures one to five each resend the same offset and the
					// sixth consecutive failure requests a revert.
					if ( retryCount >= MAX_RETRY_COUNT || filePos == fileSize )
					{
						SUMLogManager.fail("Unable to download frame "+downloadedFrame+"of Service Pack from server. Retry also failed");
						SUMClientUtil.setRevert( true );
						return null;
					}
					else
					{
						SUMLogManager.fail("Unable to download frame "+(downloadedFrame+1)+"of Service Pack from server. Retrying");
						retryCount++;
						// Passing null skips the write and only rebuilds request 5 for the
						// unchanged filePos.
						return downloadNextFrame( null );
					}
				}
				else if ( lastRequest == 7 )
				{
					SUMClientUtil.showError( "Unable to get install details from server","No Install Details" );
					SUMLogManager.fail("Unable to get install details from server");
					SUMClientUtil.setExitStatus( 100 );
					return null;
				}
			}
			// A null reply whose lastRequest matched none of the branches above arrives here, and
			// ByteArrayInputStream throws NullPointerException on the null array, which lands in
			// the catch below.
			inStream = createReplyStream(data);
			int invCode = inStream.readInt();

			// Each case must read fields in exactly the order the server wrote them; a mismatch
			// throws and ends in the catch.
			switch(invCode)
			{
				case 1:
					retVal = sendPatchStatus();
					break;

				case 2:
					int status = inStream.readInt();
					String patchInfo = (String) inStream.readObject(); 
					boolean downloadAllowed = inStream.readBoolean();
					ArrayList ppmDetail = (ArrayList) inStream.readObject(); 
					
					String toDisplay = getDetailedMessage( status,patchInfo,ppmDetail);
					// The pack list is written to insdet.tmp before processPatchStatus runs,
					// because its download and revert branches read that file back through
					// getPPMSToDownload.
					dumpPPMInfo( ppmDetail );
					retVal = processPatchStatus( status,toDisplay, downloadAllowed );
					break;
	
				case 4:
					// Results 10 and 12 end the exchange with an error dialog but, unlike the
					// catch, set no exit status.
					int sResult = inStream.readInt();
					if (sResult == 10)
					{
						SUMClientUtil.showError( "Service Pack file not found in server","File not found in Server" );
						return null;
					}
					else if (sResult == 12)
					{
						SUMClientUtil.showError( "Unable to get the Service Pack file.Permission denied","Permission denied" );
						return null;
					}
					// This local shadows the field; startDownLoad copies it into the field.
					long fileSize = inStream.readLong();
					long noOfFrames = inStream.readLong();
					// The server's frame size replaces the configured one for this download and
					// for later requests.
					BUFFER_SIZE = inStream.readInt();
					String fileName = (String) inStream.readObject();
					retVal = startDownLoad(fileSize,noOfFrames,fileName);
					break;
	
				case 6:
					int inLen = inStream.readInt();
					// The frame length comes from the reply itself; a negative value makes the
					// array allocation throw, which the catch handles.
					byte[] frame = new byte[inLen];
					inStream.readFully(frame);
					// Resetting here makes MAX_RETRY_COUNT limit consecutive failures per frame,
					// not the total for a file.
					retryCount = 0;
					retVal = downloadNextFrame(frame);
					break;
	
				case 8:
					String[] details = (String[])inStream.readObject();
					retVal = writeInstallDetails( details );
					break;

				// Unknown codes leave retVal null, which ends the exchange.
				default:
			}

			inStream.close();
		}
		catch(Exception e)
		{
			SUMClientUtil.setRevert( true );
			SUMLogManager.fail("Exception while getting file contents",e);
			SUMClientUtil.setExitStatus(100);
		}
		return retVal;
	}

	/**
	 * Wraps the reply in an ObjectInputStream whose resolveClass admits only String, String[] and
	 * ArrayList; any other class makes readObject throw InvalidClassException. Primitive reads
	 * such as readInt do not pass through resolveClass.
	 */
	private ObjectInputStream createReplyStream(byte[] data) throws IOException
	{
		return new ObjectInputStream(new ByteArrayInputStream(data))
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if ( !"java.lang.String".equals(name)
						&& !"[Ljava.lang.String;".equals(name)
						&& !"java.util.ArrayList".equals(name) )
				{
					throw new InvalidClassException(name, "Unexpected class in server reply");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Builds request 2 with product name, product version, patch version, patch contexts, module
	 * name and display version, in that order, all taken from SUMAPIManager; the reader must
	 * consume them in the same order.
	 */
	private byte[] sendPatchStatus() throws Exception
	{
		ByteArrayOutputStream outStream = null;
		ObjectOutputStream oos = null;
		SUMAPIManager sumApi = SUMAPIManager.getInstance();
		String patchVersion 	= sumApi.getCurrentPatchVersion();
		String patchDispVersion = sumApi.getCurrentPatchDisplayVersion();
		String productName 		= sumApi.getProductName();
		String productVersion 	= sumApi.getProductVersion( productName );
		String[] patchContexts 	= sumApi.getCurrentPatchContexts();
		String moduleName 		= sumApi.getModuleName(productName,productVersion);

		outStream 	= new ByteArrayOutputStream();
		byte[] retVal = null;
		oos = new ObjectOutputStream(outStream);
		oos.writeInt(2);
		// Recording the code lets a later null reply be reported as a failed status request.
		lastRequest = 2;
		oos.writeObject(productName);
		oos.writeObject(productVersion);
		oos.writeObject(patchVersion);
		oos.writeObject(patchContexts);
		oos.writeObject(moduleName);
		oos.writeObject(patchDispVersion);
		oos.flush();
		retVal = outStream.toByteArray();
		if (oos != null)
           oos.close();
		if (outStream != null)
           outStream.close();
		return retVal;
	}

	/**
	 * Maps the server's status to a dialog and the next step. Status 0 only logs; 1 and 2 offer a
	 * download when downloadAllowed; 3 offers an uninstall when smartRevert is set. autoUpdate, or
	 * autoRevert for status 3, substitutes 402 for the dialog answer. Any other status leaves next
	 * at -1 and returns null.
	 */
	private byte[] processPatchStatus(int status,String patchInfo,boolean downloadAllowed) throws Exception
	{
		int next = -1;
		String title = null;
		String des = null;
		int answer = -1;
		// Set before any branch, so every status, including those that return at once, records
		// download status 502.
		SUMClientUtil.setDownloadStatus(502);

		if ( status == 0 )
		{
			SUMLogManager.log( patchInfo );
			return null;
		}
		else if ( status == 1 )
		{
			SUMLogManager.log( patchInfo );
			if ( !downloadAllowed )
			{
				title = "The Service Pack version in the server is different but compatible. Start with current setup ?";
				des = SUMUtil.getString("The Service Pack in the current application is older than that in the server but they are compatible. i.e. you will not have any problem in running the application due to the difference in the Service Pack versions. Now you can either continue starting the client or stop here. If you stop here you can update the Service Pack manually and then restart the application.")+
						"\n"+SUMUtil.getString("Reason:")+"\n"+patchInfo;
				
				if ( !autoUpdate )
				{
					answer = SUMClientUtil.confirmMessage(title,des,"Compatible Service Pack Version",401);
				}
				else
				{
					answer = 402;
				}
				// With no download offered, 402 leaves the install files alone and sets exit 101;
				// any other answer deletes the install temp file and sets 102.
				if (answer == 402)
				{
					SUMClientUtil.setExitStatus(101);
					return null;
				}
				else
				{
					SUMClientUtil.deleteInstallTmpFile();
					SUMClientUtil.setExitStatus(102);
					return null;
				}
			}
			else
			{
				title = "The Service Pack version in the server is different but compatible. Download and apply the new version ?";
				des = SUMUtil.getString("The Service Pack in the current application is older than that in the server but they are compatible. i.e. you will not have any problem in running the application due to the difference in the Service Pack versions. Now you can either download and apply the Service Pack in the application or continue with the current setup. If you opt to download and apply, it will be done automatically by the update manager. If you opt not to download, the client will be started.")+
						"\n"+SUMUtil.getString("Reason:")+"\n"+patchInfo;
				if ( !autoUpdate )
				{
					answer = SUMClientUtil.confirmMessage(title,des,"Download New Service Pack",401);
				}
				else
				{
					answer = 402;
				}
				// 402 continues to the download request below; any other answer deletes the
				// install temp file and sets exit 101.
				if (answer == 402)
				{
					next = 405;
				}
				else
				{
					SUMClientUtil.deleteInstallTmpFile();
					SUMClientUtil.setExitStatus(101);
					return null;
				}
			}
		}
		else if ( status == 2 )
		{
			SUMLogManager.log( patchInfo );
			if ( !downloadAllowed )
			{
				title = "The Service Pack version in the server is different and not compatible.";
				des = SUMUtil.getString("The Service Pack in the current application is older than that in the server and they are not compatible. i.e. you will have some problems in running the application due to the difference in the Service Pack versions. You must apply the Service Pack manually and restart the application.")+
						"\n"+SUMUtil.getString("Reason:")+"\n"+patchInfo;
				// The exit status is 102 whatever the dialog returns.
				answer = SUMClientUtil.confirmMessage(title,des,"Incompatible Service Pack Version",400);
				SUMClientUtil.setExitStatus(102);
				return null;
			}
			else
			{
				title = "The Service Pack version in the server is different and not compatible. Download and apply the new version ?";
				des = SUMUtil.getString("The Service Pack in the current application is older than that in the server and they are not compatible. i.e. you will have some problems in running the application due to the difference in the Service Pack versions. Now you can either download and apply the Service Pack in the application or quit the application. If you opt to download and apply, it will be done automatically by the update manager. If you opt not to download, the client will quit. Then you must apply the Service Pack manually and restart the application.")+
						"\n"+SUMUtil.getString("Reason:")+"\n"+patchInfo;
				if ( !autoUpdate )
				{
					answer = SUMClientUtil.confirmMessage(title,des,"Download New Service Pack",401);
				}
				else
				{
					answer = 402;
				}
				// As for status 1, except that refusing sets exit 102 instead of 101.
				if (answer == 402)
				{
					next = 405;
				}
				else
				{
					SUMClientUtil.deleteInstallTmpFile();
					SUMClientUtil.setExitStatus(102);
					return null;
				}
			}
		}
		else if ( status == 3 )
		{
			SUMLogManager.log( patchInfo );
			if ( !smartRevert )
			{
				title = "The server cannot recognize the Service Pack in the application.";
				des = patchInfo;
				// Under autoUpdate the message goes to standard output instead of a dialog; both
				// temp files are deleted either way.
				if ( !autoUpdate )
				{
					SUMClientUtil.showMessage(title,des,"Unknown Service Pack");
				}
				else
				{
					System.out.println(SUMUtil.getString(title)+" "+SUMUtil.getString(des));
				}
				SUMClientUtil.deleteInstallTmpFile();
				SUMClientUtil.deleteRevertTmpFile();
				SUMClientUtil.setExitStatus( 102 );
				return null;
			}
			else
			{
				title = "The Service Pack version in the server is different and of lower version. Uninstall the Service Pack in the Application ?";
				des = SUMUtil.getString("The Service Pack in the current application is higher than that in the server and they are not compatible. i.e. you will have some problems in running the application due to the difference in the Service Pack versions. Now you can either uninstall the Service Pack in the application or quit the application. If you opt to uninstall, it will be done automatically by the update manager. If you opt not to download, the client will quit. Then you must uninstall the Service Pack manually and restart the application.")+
						"\n"+SUMUtil.getString("Reason:")+"\n"+patchInfo;
				if ( !autoRevert )
				{
					answer = SUMClientUtil.confirmMessage(title,des,"Uninstall Service Pack",401);
				}
				else
				{
					answer = 402;
				}
				if (answer == 402)
				{
					// failOnError false lets a missing insdet.tmp yield null without setting an
					// exit status, which leads to an empty revdet.tmp.
					ArrayList list = getPPMSToDownload( false );
					if ( list ==null || list.isEmpty())
					{
						writeRevertDetails( null );
					}
					else
					{
						// The list is in reverse file order, so its last entry is the first pack
						// line of insdet.tmp; lines A, B, C give [C, B, A], and revdet.tmp
						// receives A.
						String lastPPM = (String) list.get(list.size() - 1);
						writeRevertDetails( new String[]{lastPPM} );
					}
					// writeRevertDetails sets exit 103, and startReverting below overwrites it
					// with 107.
					next = 406;
				}
				else
				{
					SUMClientUtil.deleteInstallTmpFile();
					SUMClientUtil.deleteRevertTmpFile();
					SUMClientUtil.setExitStatus(102);
					return null;
				}
			}
		}

		if ( next == 405 )
		{
			// The first list entry is the last line of insdet.tmp, so packs are downloaded from
			// the bottom of the file upward.
			ArrayList list = getPPMSToDownload( true );
			return requestForDownLoad( (String) list.get(0) );
			
		}
		else if ( next == 406 )
		{
			return startReverting();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds request 3 naming the pack file and the wanted frame size; lastRequest is set only
	 * after the flush succeeds.
	 */
	private byte[] requestForDownLoad(String fileName) throws Exception
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		SUMAPIManager sumApi = SUMAPIManager.getInstance();
		String productVersion = null;
		String productName = sumApi.getProductName();
		productVersion = sumApi.getProductVersion( productName );
		byte[] retValue = null;
		baos = new ByteArrayOutputStream();

		oos = new ObjectOutputStream(baos);
		oos.writeInt(3);
		oos.writeObject(productName);
		oos.writeObject(productVersion);
		oos.writeInt(BUFFER_SIZE);
		oos.writeObject(fileName);
		oos.flush();
		lastRequest = 3;
		retValue = baos.toByteArray();
		if (oos != null)
           oos.close();
		if (baos != null)
           baos.close();
		return retValue;
	}

	/**
	 * Prepares the local file for a new pack and returns the first frame request. filePos is reset
	 * first, so the first request and the first write both start at offset 0.
	 */
	private byte[] startDownLoad(long fileSize,long noOfFrames,String fileName) throws Exception
	{
		filePos = 0;
		this.fileSize = fileSize;
		File file = null;
		int answer = -1;
		String sumHome = SUMUtil.getSUMHome();
		String tmpFileDir = sumHome+File.separator+"Patch";
		file = new File(tmpFileDir+File.separator+fileName);
		patchFileName = tmpFileDir+File.separator+fileName;
		// Compares canonical paths, so the name must resolve to a direct child of Patch;
		// "../x.ppm" or "sub/x.ppm" has a different parent and throws, ending in the catch in
		// process.
		if (!new File(tmpFileDir).getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
		{
			throw new Exception( "The Service Pack file "+fileName+" is not in the Patch directory" );
		}

		if (file.exists())
		{
			String title = "File already exists. Do you want to overwrite it?";
			String des = "";
			String dialogTitle = "File Already Exists";
			if ( !autoUpdate )
			{
				answer = SUMClientUtil.confirmMessage(title,des,dialogTitle,401);
			}
			else
			{
				answer = 402;
			}
			
			// 402, forced by autoUpdate, deletes the old file and downloads it again; any other
			// answer keeps it and moves to the next pack as though this one had been downloaded.
			if (answer == 402)
			{
				file.delete();
			}
			else
			{
				return downloadNext();
			}
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append(SUMUtil.getString("File Name           :")+"  "+fileName+"\n");
		buffer.append(SUMUtil.getString("File Size           :")+"  "+fileSize+" "+SUMUtil.getString("bytes")+"\n");
		buffer.append(SUMUtil.getString("Number of Buffers   :")+"  "+noOfFrames+"\n");
		buffer.append(SUMUtil.getString("Size of Each Buffer :")+"  "+BUFFER_SIZE+SUMUtil.getString("bytes")+"\n");
		SUMLogManager.log(SUMUtil.getString("Service Pack File Details")+buffer.toString());

		String title = "Select \"Details\" to view the Service Pack information.";
		if ( !autoUpdate )
		{
			SUMClientUtil.showMessage(title,buffer.toString(),"Service Pack Details");
		}

		if ( diskSpaceCheckEnabled )
		{
			long freeSize = SUMUtil.getDiskFreeSpace( SUMUtil.getSUMHome() );
			// ask for some headroom beyond the file size itself
			long reqSize = fileSize + 256000L;
			while ( reqSize > freeSize )
			{
				String msg = "There is not enough free space. To continue downloading, free-up the required space and select yes.";
				String detMsg = SUMUtil.getString( "Free Space required:" )+" "+reqSize+" "+SUMUtil.getString( "bytes" )+"\n"+
								SUMUtil.getString( "Available Free Space:" )+" "+freeSize+" "+SUMUtil.getString( "bytes" );

				SUMLogManager.log(msg);
				SUMLogManager.log(detMsg);
				answer = SUMClientUtil.confirmMessage(msg,detMsg, "Insufficient Disk Space", 401);
				if ( answer != 402 )
				{
					msg = "There is not enough free space. Download Aborted";
					SUMClientUtil.showError( msg,"Download Aborted" );
					SUMLogManager.fail( msg );
					return null;
				}
				freeSize = SUMUtil.getDiskFreeSpace( SUMUtil.getSUMHome() );
			}
		}

		if (!SUMUtil.createParentDirsIfNeeded(file))
		{
			SUMClientUtil.setExitStatus(100);
			throw new Exception( "Unable to create the Patch directory" );
		}

		file.createNewFile();
		// The size and BUFFER_SIZE passed on here are the values from the server's start reply.
		SUMClientUtil.setDownloadFileDetails(fileName,file.getPath(),fileSize,BUFFER_SIZE);

		startTime = System.currentTimeMillis();
		SUMClientUtil.setDownloadStatus(500);
		SUMClientUtil.setCancelOperation( true );

		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);

		oos.writeInt(5);
		oos.writeLong( filePos );
		oos.flush();
		// lastRequest stays 5 for every later frame request, and this is the value the retry
		// branch in process checks.
		lastRequest = 5;
		byte[] retValue = baos.toByteArray();
   		baos.close();
		if (oos != null)
           oos.close();
		return retValue;
	}

	/**
	 * Writes a received frame at filePos and returns either the request for the next offset or,
	 * once filePos reaches fileSize, the result of downloadNext. The file is reopened for each
	 * frame and the bytes are placed by seek; with 8192-byte frames, a 20000-byte file is
	 * requested at offsets 0, 8192 and 16384.
	 */
	private byte[] downloadNextFrame(byte[] inputFrame) throws Exception
	{
		byte[] retbytes = null;
		RandomAccessFile patchFileRAFile = null;
		if ( inputFrame != null )
		{
			int length = inputFrame.length;
			patchFileRAFile = new RandomAccessFile(patchFileName,"rw");
			try
			{
				patchFileRAFile.seek( filePos );
				patchFileRAFile.write( inputFrame );
				filePos += length;
			}
			finally
			{
				patchFileRAFile.close();
			}
			downloadedFrame++;
			SUMClientUtil.setDownloadAmount( filePos,fileSize );
		}
		// A frame that overshoots also leaves filePos at or beyond fileSize, which moves on to
		// downloadNext.
		if (filePos < fileSize)
		{
			ByteArrayOutputStream baos = null;
			ObjectOutputStream oos = null;
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeInt(5);
			oos.writeLong( filePos );
			oos.flush();
			retbytes = baos.toByteArray();
   			baos.close();
			if (oos != null)
           		oos.close();
		}
		else
		{
			retbytes = downloadNext();
		}
		return retbytes;
	}

	/**
	 * Finds the finished pack in the reversed list by its bare file name and requests the
	 * following entry, or calls startInstalling after the last entry. With [C, B, A], finishing B
	 * requests A, and finishing A installs. A name missing from the list gives index -1, so entry
	 * 0 is requested next. Elapsed time is logged in whole seconds.
	 */
	private byte[] downloadNext() throws Exception
	{
		byte[] retVal = null;
		ArrayList list = getPPMSToDownload( true );
		int downloadedCount = list.indexOf(patchFileName.substring(patchFileName.lastIndexOf(File.separator)+1));
		int allPPMCount =  list.size();
		long endTime = System.currentTimeMillis();
		SUMLogManager.log( "Service Pack File was successfuly downloaded." );
		SUMLogManager.log(SUMUtil.getString("Total time taken for download")+" "+((endTime-startTime)/1000)+" "+SUMUtil.getString("Seconds"));
		if ( allPPMCount > downloadedCount+1)
		{
			int nextPPMIndex = downloadedCount+1;
			String ppmName = (String) list.get(nextPPMIndex);
			retVal = requestForDownLoad( ppmName );
		}
		else
		{
			retVal = startInstalling();
		}
		return retVal;
	}

	/**
	 * Builds request 7 with product name, version and module name; lastRequest 7 lets a null reply
	 * be reported as missing install details.
	 */
	private byte[] getInstallDetails() throws Exception
	{
		byte[] retVal = null;
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		SUMAPIManager sumApi = SUMAPIManager.getInstance();
		String productVersion = null;
		String productName = sumApi.getProductName();
		productVersion = sumApi.getProductVersion( productName );
		String moduleName = sumApi.getModuleName(productName,productVersion);
		baos = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(baos);
		oos.writeInt(7);
		oos.writeObject(productName);
		oos.writeObject(productVersion);
		oos.writeObject(moduleName);
		oos.flush();
		lastRequest = 7;
		retVal = baos.toByteArray();
		if (oos != null)
           oos.close();
		if (baos != null)
           baos.close();
		return retVal;
	}

	/**
	 * Writes each string as one line of insdet.tmp, replacing its contents;
	 * DataOutputStream.writeBytes keeps only the low byte of each char. Null or empty input writes
	 * nothing and also sets progress status 106. Both paths set exit 103 and return null, ending
	 * the exchange.
	 */
	private byte[] writeInstallDetails(String[] data) throws Exception
	{
		String tmpFileDir = null;
		String tmpFileName = null;
		File file = null;
		int length = 0;
		if (data != null && (length = data.length) > 0 )
		{
			String sumHome = SUMUtil.getSUMHome();
			tmpFileDir = sumHome+File.separator+"Patch";
			tmpFileName = tmpFileDir+File.separator+"insdet.tmp";
			file = new File(tmpFileName);
			if (!SUMUtil.createParentDirsIfNeeded(file))
			{
				SUMClientUtil.setExitStatus(100);
				SUMLogManager.fail("Unable to create file for storing the installation details");
				return null;
			}
			FileOutputStream fout = new FileOutputStream(file);
			DataOutputStream dout = new DataOutputStream(fout);
			StringBuffer buffer = new StringBuffer();
			for(int i = 0 ; i < length ; i++)
			{
				buffer.append(data[i]);
				buffer.append("\n");
			}
			try
			{
				dout.writeBytes(buffer.toString());
			}
			finally
			{
				dout.close();
				fout.close();
			}
		}
		else
		{
			SUMLogManager.log( "Installation details are null" );
			SUMClientUtil.setProgressStatus( 106 );
			SUMClientUtil.setExitStatus(103);
			return null;
		}
		SUMClientUtil.setExitStatus(103);
		return null;
	}

	/**
	 * Builds the single-int request 9 with no payload; if serialisation fails, the error is logged
	 * and null is returned.
	 */
	public byte[] close()
	{
		byte[] retVal = null;
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		baos = new ByteArrayOutputStream();
		try
		{
			oos = new ObjectOutputStream(baos);
			oos.writeInt(9);
			oos.flush();
			retVal = baos.toByteArray();
		}
		catch(Exception e)
		{
			SUMLogManager.fail( "Exception in sending CLOSE  to UMS Server",e );
		}
		finally
		{
			try
			{
				baos.close();
				if (oos != null)
					oos.close();
			}
			catch(Exception e)
			{
				SUMLogManager.fail( "Exception while closing connection" );
			}
		}
		return retVal;
	}

	/**
	 * Writes each String[] of ppmDetail as one comma-joined line of insdet.tmp, overwriting the
	 * file; {"a.ppm","1.0"} becomes "a.ppm,1.0", whose first field getPPMSToDownload later reads.
	 * Null or empty input leaves any existing file untouched. It always returns null.
	 */
	private byte[] dumpPPMInfo(ArrayList ppmDetail) throws Exception
	{
		String tmpFileDir = null;
		String tmpFileName = null;
		File file = null;
		int length = 0;
		if ( ppmDetail != null && (length = ppmDetail.size()) > 0 )
		{
			String sumHome = SUMUtil.getSUMHome();
			tmpFileDir = sumHome+File.separator+"Patch";
			tmpFileName = tmpFileDir+File.separator+"insdet.tmp";
			file = new File(tmpFileName);
			if (!SUMUtil.createParentDirsIfNeeded(file))
			{
				SUMClientUtil.setExitStatus(100);
				SUMLogManager.fail("Unable to create file for storing the installation details");
				return null;
			}
			FileOutputStream fout = new FileOutputStream(file);
			DataOutputStream dout = new DataOutputStream(fout);
			StringBuffer buffer = new StringBuffer();
			for(int i = 0 ; i < length ; i++)
			{
				String[] ppmInfo = (String[]) ppmDetail.get(i);
				int ppmInfoLen = ppmInfo.length;
				for ( int index=0 ; index < ppmInfoLen ; index++ )
				{
					buffer.append(ppmInfo[index]);
					if ( index != ppmInfoLen -1)
					{
						buffer.append(",");
					}
				}
				buffer.append("\n");
			}
			try
			{
				dout.writeBytes(buffer.toString());
			}
			finally
			{
				dout.close();
				fout.close();
			}
		}
		return null;
	}

	/**
	 * Reads insdet.tmp line by line, skips blank lines and keeps the text before the first comma,
	 * inserting each at index 0 so the result is in reverse file order. A missing file returns
	 * null, and failOnError also logs and sets exit 100; a read error is printed and the names
	 * read so far are returned.
	 */
	private ArrayList getPPMSToDownload( boolean failOnError )
	{
		String tmpFileDir = null;
		String tmpFileName = null;
		String sumHome = SUMUtil.getSUMHome();
		tmpFileDir = sumHome+File.separator+"Patch";
		tmpFileName = tmpFileDir+File.separator+"insdet.tmp";
		File file = new File(tmpFileName);
		if ( !file.exists() )
		{
			if(failOnError)
			{
				SUMClientUtil.setExitStatus( 100 );
				SUMLogManager.fail("Unable to read the file insdet.tmp");
				return null;
			}
			else
			{
				return null;
			}
		}
		ArrayList list = new ArrayList();
		String strLine;
		try
		{
			FileInputStream fis = new FileInputStream( file );
			InputStreamReader isr = new InputStreamReader( fis );
			BufferedReader reader = new BufferedReader(isr);
			StringTokenizer stringTokenizer = null;

			// each line starts with the PPM name; the list ends up in reverse file order
			while ((strLine = reader.readLine()) != null)
			{
				if ( !strLine.trim().equals(""))
				{
					String commaSeparatedDetails = strLine.trim();
					stringTokenizer = new StringTokenizer( commaSeparatedDetails,"," );
					String ppmName = stringTokenizer.nextToken();
					list.add(0,ppmName);
				}
			}
			// Closing the reader also closes the FileInputStream beneath it, but only when reading
			// completes without an exception.
			isr.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sets exit status 103 and returns null, so the last finished download ends the exchange.
	 */
	private byte[] startInstalling() throws Exception
	{
		SUMClientUtil.setExitStatus(103);
		return null;
	}

	/**
	 * Deletes the install temp file, sets exit 107 and returns null, ending the exchange.
	 */
	private byte[] startReverting() throws Exception
	{
		SUMClientUtil.deleteInstallTmpFile();
		SUMClientUtil.setExitStatus(107);
		return null;
	}

	/**
	 * Writes each string as a line of revdet.tmp under Patch. Null or empty input still creates an
	 * empty revdet.tmp, and createNewFile leaves an existing one as it is. Exit 103 is set on
	 * every path except a directory failure.
	 */
	private byte[] writeRevertDetails(String[] data) throws Exception
	{
		String tmpFileDir = null;
		String tmpFileName = null;
		int length = 0;
		String sumHome = SUMUtil.getSUMHome();
		tmpFileDir = sumHome+File.separator+"Patch";
		tmpFileName = tmpFileDir+File.separator+"revdet.tmp";
		File file = new File(tmpFileName);
		if ( data != null && (length = data.length) > 0 )
		{
			if (!SUMUtil.createParentDirsIfNeeded(file))
			{
				SUMClientUtil.setExitStatus(100);
				SUMLogManager.fail("Unable to create file for storing the uninstallation details");
				return null;
			}
			FileOutputStream fout = new FileOutputStream(file);
			DataOutputStream dout = new DataOutputStream(fout);
			StringBuffer buffer = new StringBuffer();
			for(int i = 0 ; i < length ; i++)
			{
				buffer.append(data[i]);
				buffer.append("\n");
			}
			try
			{
				dout.writeBytes(buffer.toString());
			}
			finally
			{
				dout.close();
				fout.close();
			}
		}
		else
		{
			SUMUtil.createParentDirsIfNeeded(file);
			file.createNewFile();
		}
		SUMClientUtil.setExitStatus(103);
		return null;
	}

	/**
	 * Builds the text for the status dialogs: patchInfo, followed, for any status but 3, by a
	 * header and one pack name per line. Only the first string of each String[] is used, cut at
	 * its first comma; {{"a.ppm,1"},{"b.ppm"}} gives "a.ppm\nb.ppm". A null or empty ppmDetail
	 * returns patchInfo alone.
	 */
	private String getDetailedMessage(int status,String patchInfo,ArrayList ppmDetail)
	{
		if ( ppmDetail == null || ppmDetail.isEmpty())
		{
			return patchInfo;
		}

		int size = ppmDetail.size();
		String remDetails = "";

		for (int j = 0 ; j < size ; j++ )
		{
			String[] ppmInfo = (String[]) ppmDetail.get(j);
			int len = 1;
			for ( int index=0 ; index < len ; index++ )
			{
				String fileName = ppmInfo[index];
				int offset = fileName.indexOf(",");
				if ( offset != -1)
				{
					fileName = fileName.substring( 0,offset);
				}
				if ( j == 0 )
				{
					remDetails = fileName;
				}
				else
				{
					remDetails += "\n"+fileName;
				}
			}
		}

		if ( status == 3 )
		{
			return patchInfo;
		}
		else
		{
			return patchInfo+"\n"+SUMUtil.getString("The following Service Pack(s) need to be downloaded:")+" \n"+remDetails;
		}
	}
}
