/*
 * Runs one update-manager client session over a socket-like session provider, with a reader thread
 * and callers that share its state. run reads packets in a loop until close drops the provider.
 * Packets tagged with request id "0" are asynchronous: the open-session reply creates the
 * analyzer, and its output is sent back. Other packets are replies to syncSend and are queued by
 * request id, while syncSend polls for them under the object's lock. close clears both queues and
 * the provider, which the send, poll and read paths all treat as the end of the session.
 */
package com.adventnet.tools.sum.client.session;

import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMSessionList;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.transport.SUMSessionInterface;
import com.adventnet.tools.sum.transport.SUMTransportException;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

public class SUMTcpResponseHandler implements Runnable
{

  private Random rand = null;
  private String UNIQUE_ID = null;


  //Holds the client session analyzer.
  private SUMIOAndDataAnalyzer sumsc = null;

  private SUMSessionInterface sessionProvider = null;

  /**
   * requestList maps pending request ids to their send time, and responseList maps request ids to
   * reply data; both become null at close.
   */
  private SUMSessionList requestList = null, responseList = null;


  /**
   * Milliseconds a syncSend waits for its reply; the default is 20 seconds.
   */
  private long timeOutCount = 20000L;
  /**
   * True while a syncSend is in progress, so that empty reads do not drive the analyzer.
   */
  private volatile boolean syncsend = false;

  public SUMTcpResponseHandler(SUMSessionInterface sessionProvider)
  {
  	this.sessionProvider = sessionProvider;
    requestList = new SUMSessionList();
    responseList = new SUMSessionList();
    rand = new Random();
  }

  public void run()
  {
    try
    {

    // The loop ends when close has set sessionProvider to null, or when a read throws.
    while(true)
    {
      try
      {
          receive();
      }
      catch(Exception e)
      {
        if(SUMClientUtil.getProgressStatus() == 104)
        {
          SUMClientUtil.showError("Problem in communicating with Update Manager Server","Connection Refused");
          SUMClientUtil.setExitStatus(100);
          SUMLogManager.fail("Problem in communicating with Update Manager Server", e);          
          SUMClientUtil.setRevert(true); 
          SUMClientUtil.setProgressStatus(106);
        }
        return;
      }
      if(sessionProvider == null) break;
    }
    }
    catch(Exception e)
    {
      SUMClientUtil.showError("Problem in communicating with Update Manager Server","Connection Refused");
      SUMClientUtil.setExitStatus(100);
      SUMLogManager.fail("Problem in communicating with Update Manager Server", e);      
      SUMClientUtil.setProgressStatus(106);
    }
  }

    /**
     * Opens the session by sending an int 0 written through an object stream under id
     * "OPEN_SESSION"; the answer arrives asynchronously through processPackets.
     */
    public void sendHello() throws Exception
    {
      byte[] helloData     = null;
      ByteArrayOutputStream helloOS = new ByteArrayOutputStream();
      ObjectOutputStream helloObj = null;
      helloObj = new ObjectOutputStream(helloOS);
  
      helloObj.writeInt(0);
      helloObj.flush();
      helloData = helloOS.toByteArray();  
      send("OPEN_SESSION",helloData);
    }

  private void receive() throws Exception
  {
    if(sessionProvider != null)
      processPackets(sessionProvider.read());
  }


  private void processPackets(byte[] packet) throws Exception
  {

  	byte [] data = null;
    String  uniqueId = null, id = null;

    if(packet == null)
    {
      // An empty read gives the analyzer a chance to produce a request unprompted, but not during
      // a syncSend.
      if(sumsc != null && ( ! syncsend))
      {
        forwardData(null);
      }
      
      return;
    }
    if(packet == SUMPDU.CLOSE_SESSION)
    {
      close();
      return;
    }
    SUMPDU pdu = SUMPDU.deSerializePDU(packet);
    if(pdu == null) return;
    id = pdu.id;
    uniqueId = pdu.uniqueID;
    data = pdu.data;

    /* uniqueId "0" marks an asynchronous message from the server */
    if(uniqueId.equals("0"))
    {
      if(id.equals("OPEN_SESSION"))
      {

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // Deserialization is limited to String, so only the status int and session id string can
        // be read.
        ObjectInputStream ois = openSessionStream(bais);

        int status =  ois.readInt();
        if(status == 1)
        {
          UNIQUE_ID = (String)ois.readObject();
          SUMLogManager.log(SUMUtil.getString("UniqueId for the client Session is")+" "+UNIQUE_ID);
          createClientSession();
          if(sumsc != null)
          {
            // The full open-session payload is the analyzer's first input; a null answer closes
            // the session at once.
            byte[] clientData = sumsc.process(data);
            if(clientData != null)
              send(UNIQUE_ID, clientData);
            else
              close();
            return;
          }
        }
      }
      else if(id.equals("CLOSE_SESSION"))
      {
        close();
        return;
      }
      else if(sumsc != null)
        forwardData(data);
    }

    /* responses to syncSend requests are queued by their request id */
    else
    {
      // Replies to syncSend requests are queued by their request id.
      enQ(uniqueId,data);
    }
  }

  private static ObjectInputStream openSessionStream(InputStream in) throws IOException
  {
    return new ObjectInputStream(in)
    {
      protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        if(!String.class.getName().equals(desc.getName()))
          throw new InvalidClassException(desc.getName(), "Unexpected class in session response");
        return super.resolveClass(desc);
      }

      protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
      {
        throw new InvalidClassException("Unexpected proxy class in session response");
      }
    };
  }

  /**
   * A null from the analyzer ends the session: its closing bytes, if any, are sent before the
   * local close.
   */
  private void forwardData(byte[] data)
  {
    byte[] clientData = sumsc.process(data);
    if(clientData != null)
    {
      send(UNIQUE_ID,clientData);
    }
    else
    {
      SUMLogManager.log("No request from client.so closing the connection with SUM Server");
      byte[] closeData = sumsc.close();
      if(closeData != null)
        send(UNIQUE_ID,closeData);
      close();
    }
  }

  /**
   * Tags the data with request id "0", so the server treats it as asynchronous, and clears the
   * syncsend flag.
   */
  public synchronized boolean send(String id,byte[] data)
  {
    send(id,"0",data);
    syncsend = false;
    return true;
  }

  private synchronized void send(String id,String uniqueId,byte[] data)
  {
    // After close the provider is null, so writes are only logged and skipped.
    if(sessionProvider == null)
    {
      SUMLogManager.fail("No connection between UMS and UMC");
      return;
    }
 
    try
    {
      // The clone exists only to compare lengths with the data held by the PDU and log a mismatch;
      // the write itself goes ahead.
      byte[] tmpData = data.clone();
      SUMPDU spdu = new SUMPDU(id,uniqueId,data);
      byte[] pdu = SUMPDU.serializePDU(spdu);

      int wlen  = tmpData.length;
      int  orilen = spdu.data.length;

      if ( wlen != orilen )
        SUMLogManager.fail(sessionProvider+ " "+SUMUtil.getString("Data len mismatch !!! CloneLen")+" "+wlen+" "+SUMUtil.getString("ori len")+" "+orilen);
      sessionProvider.write(pdu,pdu.length);
    }
    catch(SUMTransportException se)
    {
      // A transport failure ends the session and sets exit status 100; any other exception is only
      // logged.
      SUMClientUtil.setExitStatus(100);
      SUMLogManager.fail("Exception while writing data in to socket");
      close();
      SUMClientUtil.setProgressStatus(106);
      return;
    }
    catch(Exception e)
    {
      SUMLogManager.fail("Exception while writing data in to socket",e);
    }
  }



  private void createClientSession() throws Exception
  {
    Properties props = SUMParser.getInstance().getSessionClientClassProps();
    String classname = null;
    //The className property is not needed hence remove from prop list
    if(props != null)
      classname = (String)props.remove("className");
    if(classname == null)
    {
        classname = "com.adventnet.tools.sum.client.session.SUMClientIOAndDataAnalyzer";
    }
    Class cls = Class.forName(classname);
    if(SUMIOAndDataAnalyzer.class.isAssignableFrom(cls))
    {
      sumsc = (SUMIOAndDataAnalyzer)cls.newInstance();
      Properties prop = SUMParser.getInstance().getClientProps();
      if(props == null)
        props = new Properties();
      props.putAll(prop);
      sumsc.init(props);
    }
    else
      throw new Exception("Class "+classname+" doesn't implement "+"SUMIOAndDataAnalyzer ");
  }


  public void setTimeOutCount(long count)
  {
    timeOutCount = count;
  }

  public long getTimeOutCount()
  {
    return timeOutCount;
  }

  /**
   * Blocks until the reply tagged with the generated request id arrives, polling about once a
   * second. Returns null after timeOutCount ms with no reply, or once the session is closed.
   */
  public byte[] syncSend(String id, byte[] data)
  {
    syncsend = true;
    try
    {
      // The random id tags the request, so the reply queued by enQ can be matched to it.
      String uniqueId = genReqID();
      send(id,uniqueId,data);
      Date date = new Date();
      synchronized(this)
      {
        // a failed send has closed the session
        if(requestList == null) return null;
        // The timestamp is recorded after the send, so the timeout counts from then.
        requestList.add(uniqueId,date);
      }
      int ret;
      while(true)
      {
        ret = checkSyncResponse(uniqueId);
        if(ret == -1) return null;
        else if(ret > 0) return deQ(uniqueId);
      }
    }
    finally
    {
      syncsend = false;
    }
  }


  /**
   * A request times out once the current time reaches its send time plus timeOutCount; with a send
   * at t and 20000, that is at t+20000 ms. A request no longer in the list, because enQ removed
   * it, never times out here.
   */
  private boolean checkTimeout(String uniqueId)
  {
    Date currentDate = new Date();
    Date previousDate;
    int qSize = requestList.size();
    String idList[] = requestList.getIDList();
    for(int i =0; i < qSize;i++)
    {
      if(uniqueId.equals(idList[i]))
      {
        previousDate = (Date) requestList.get(uniqueId);
        if(currentDate.getTime() >= (previousDate.getTime() + timeOutCount))
        {
          requestList.remove(uniqueId);
          return true;
        }
        else
          return false;
      }
    }
    return false;
  }

  /**
   * Returns 1 when the reply is queued and -1 on timeout or once the session is closed; otherwise
   * returns 0 after a one-second wait, during which enQ and close may take the lock.
   */
  private synchronized int checkSyncResponse(String uniqueId)
  {
    if(responseList == null) return -1;
    String idList[] = checkResponses();
    if(idList != null)
    {
      for(int i =0; i < idList.length;i++)
      {
        if(uniqueId.equals(idList[i]))
        {
          return 1;
        }
      }
    }
    if(checkTimeout(uniqueId))
    {
      return -1;
    }
    try{wait(1000);}catch(InterruptedException ie){}
    return 0;
  }

  private synchronized String[] checkResponses()
  {
    if(responseList.size() == 0)
      return null;
    else
      return responseList.getIDList();
  }

  /**
   * Removing the matching pending request stops checkTimeout from expiring a request that already
   * has its reply.
   */
  private synchronized void enQ(String uniqueId,byte[] data)
  {
    responseList.add(uniqueId,data);
    int size = requestList.size();
    String idList[] = requestList.getIDList();
    for(int i =(size -1); i>= 0;i--)
    {
      if(uniqueId.equals(idList[i]))
      {
        requestList.remove(uniqueId);
        break;
      }
    }
  }

  /**
   * Returns the queued reply and removes it, or null if the session closed meanwhile.
   */
  private synchronized byte[] deQ(String uniqueId)
  {
    if(responseList == null) return null;
    int size = responseList.size();
    String idList[] = responseList.getIDList();
    for(int i =(size -1); i>= 0;i--)
    {
      if(uniqueId.equals(idList[i]))
      {
        byte[] data = (byte[])responseList.get(uniqueId);
        responseList.remove(uniqueId);
        return data;
      }
    }
    return null;
  }


  /**
   * Makes the random int non-negative, then folds values above 1073741823 down by that amount; for
   * example, 2000000000 becomes 926258177.
   */
  private String genReqID()
  {
        int rnum = rand.nextInt();
        if(rnum < 0)
                rnum = -rnum;
        if(rnum > 1073741823)
                rnum -= 1073741823;
        return Integer.toString(rnum);
  }

  private synchronized void close()
  {
  	try
  	{
  		if(sessionProvider != null)
  		{
  			sessionProvider.close();
        responseList = null;
        requestList = null;
        UNIQUE_ID = null;
        SUMClientUtil.setProgressStatus(106);
      }
    }
    catch(Exception e)
    {
      SUMLogManager.fail("Exception while closing connection",e);
    }
    // Cleared even if closing throws, which ends the run loop and turns later sends into no-ops.
    sessionProvider = null;
  }

}
