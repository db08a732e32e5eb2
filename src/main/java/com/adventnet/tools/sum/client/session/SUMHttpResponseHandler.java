/*
 * Runs one update-manager client session over HTTP, posting each request to the communication
 * servlet on a fresh connection and reading its reply. run builds the servlet URL, then sendHello
 * opens the session and learns the session id. Once the analyzer is created, sendBusinessData
 * feeds each server reply to it and posts whatever it returns, until it returns null or the server
 * closes the session. The connected flag and UNIQUE_ID are shared by the loop and close, which
 * clears both.
 */
package com.adventnet.tools.sum.client.session;

import com.adventnet.tools.sum.client.util.SUMClientUtil;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.log.SUMLogManager;
import com.adventnet.tools.sum.protocol.SUMPDU;
import com.adventnet.tools.sum.transport.SUMTransportException;
import com.adventnet.tools.sum.transport.session.SUMIOAndDataAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Random;

public class SUMHttpResponseHandler implements Runnable
{

  //Holds the client session analyzer.
  private SUMIOAndDataAnalyzer sumsc = null;
  
  /**
   * Set before the first request and cleared only by close; sendBusinessData loops while it stays
   * true.
   */
  private boolean connected = false;

  private String hostName = null;
  private String jsessionId = null;
  private int httpPort = 0;
  private URL servletURL = null;
  private String context = null;



  /**
   * The session id is appended to the servlet path as a jsessionid parameter; rand supplies the
   * per-request ids.
   */
  public SUMHttpResponseHandler(String hostName,String jsessionId, int httpPort)
  {
    this.hostName = hostName;
    this.jsessionId = jsessionId;
    this.httpPort = httpPort;
    rand = new Random();
  }

  /**
   * A non-null context replaces the default "/SUM" path prefix in constructURL.
   */
  public SUMHttpResponseHandler(String hostName, String jsessionId, int httpPort,String context)
  {
    this.hostName = hostName;
    this.jsessionId = jsessionId;
    this.httpPort = httpPort;
    this.context = context;
    rand = new Random();
  }

  public void run()
  {
    try
    {
      constructURL();
      sendHello();
    }
    catch(Exception e)
    {
      // Failures are reported to the user and marked for revert only while the progress status is
      // 104; in any other status the exception is dropped here.
      if(SUMClientUtil.getProgressStatus() == 104)
      {
        SUMClientUtil.showError("Problem in communicating with Update Manager Server","Connection Refused");
        SUMClientUtil.setExitStatus(100);
        SUMLogManager.fail(e.getMessage(), e);
        SUMClientUtil.setRevert(true); 
        SUMClientUtil.setProgressStatus(106);
      }
    }
  
  }

  private void constructURL() throws Exception
  {
    if(context == null)
    {
      servletURL = new URL("http",hostName,httpPort,"/SUM/com.adventnet.tools.sum.transport.SUMCommunicationServlet;jsessionid="+jsessionId);
    }
    else 
    {
      servletURL = new URL("http",hostName,httpPort,context+"/com.adventnet.tools.sum.transport.SUMCommunicationServlet;jsessionid="+jsessionId);
    }
    if(servletURL == null)
      throw new  SUMTransportException("Unable to connect to Smart Update Manager Server."+"The URL is null");
  }

  /**
   * Opening the session requires the status int 1 followed by the session id; with any other
   * status no analyzer is created, so sendBusinessData throws.
   */
  private void sendHello() throws Exception
  {
    byte[] data = null, serverData = null;
    ByteArrayOutputStream helloOS = new ByteArrayOutputStream();
    ByteArrayInputStream bais = null;
    ObjectOutputStream oos = null;
    ObjectInputStream ois = null;

    oos = new ObjectOutputStream(helloOS);
    // The hello payload is just an int 0 written through an object stream, so it carries the
    // stream header.
    oos.writeInt(0);
    oos.flush();
    data = helloOS.toByteArray();

    // Set before the first exchange, because a CLOSE_SESSION reply calls close, which clears it
    // again.
    connected = true;

    serverData = process("OPEN_SESSION",data);
    if(serverData == null)
    {
      SUMLogManager.fail("UMC :Unable to open connection with server");
      throw new Exception("Unable to open connection with server");
    }
    bais = new ByteArrayInputStream(serverData);
    ois = openSessionStream(bais);

    int status =  ois.readInt();
    if(status == 1)
    {
      UNIQUE_ID = (String)ois.readObject();
      SUMLogManager.log("UMC :UniqueId for the client Session is "+UNIQUE_ID);
      createClientSession();
    }
    // The whole open-session reply, not just the part after the id, is the analyzer's first input.
    sendBusinessData(serverData);
  }

  /**
   * Only java.lang.String may be resolved, and proxy classes are refused, so the reply can yield
   * nothing but the status int and the id string.
   */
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

  private void sendBusinessData(byte[] serverData) throws Exception
  {
    byte[] clientData = null, serverResponse = null,closeData = null;
    if(sumsc != null)
    {
      serverResponse = serverData;
      while(connected)
      {
        // The analyzer turns each server reply into the next request; a null from it ends the
        // exchange.
        clientData = sumsc.process(serverResponse);
        if(clientData == null)
        {
          SUMLogManager.log("No request from client.so closing the connection with SUM Server");
          break;
        }
        // If the server answers with CLOSE_SESSION, process calls close and returns null, so the
        // loop stops at its next check.
        serverResponse = process(UNIQUE_ID,clientData);
      }

      // The analyzer's closing bytes, if any, are sent before the local close, unless the server
      // has closed the session.
      closeData = sumsc.close();
      if(closeData != null && connected)
        process(UNIQUE_ID,closeData);
      if(connected)
        close();
    }
    else
      throw new Exception("Exception while creating SUMIOAndDataAnalyzer instance");
  }

  /**
   * The "className" entry chooses the analyzer class and is removed before init; client properties
   * are merged in afterwards, so they win on shared keys.
   */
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

  /**
   * Each exchange opens a new HTTP connection, sends one framed PDU tagged with the given id and a
   * random request id, and returns the reply's data.
   */
  private byte[] process(String id,byte[] data) throws Exception
  {
    byte[] pdu = getSerializedData(id,genReqID(),data);
    HttpURLConnection con = (HttpURLConnection)servletURL.openConnection();
    if(con == null)
      throw new SUMTransportException("Unable to connect to Smart Update Manager Server. The URLConnection is null");
    con.setDoInput(true);
    con.setDoOutput(true);
    byte[] recv_data = null;
    send(con.getOutputStream(),pdu);
    recv_data = receive(con.getInputStream());
    return getDeserializedData(recv_data);
  }

  /**
   * Frames the PDU as a 4-byte big-endian length followed by its bytes, so a 10-byte PDU goes out
   * as 14 bytes.
   */
  private void send(OutputStream output, byte[] data) throws Exception
  {
    ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(writeBuffer);
    dos.writeInt(data.length);
    dos.write(data,0,data.length);
    dos.flush();
    byte[] serialize = writeBuffer.toByteArray();
    output.write(serialize,0,serialize.length);
    output.flush();
  }

  private byte[] receive(InputStream input) throws Exception
  {
    DataInputStream dis = new DataInputStream(input);
    int len = 0;
    byte[] data = null;
    // Every reply starts with a flag int; 1000 means the server no longer knows the session. A
    // length of zero or less yields null.
    int flag = dis.readInt();
    if(flag == 1000)
      throw new SUMTransportException("Invalid Session");
    len = dis.readInt();
    if(len > 0)
    {
      data = new byte[len];
      dis.readFully(data,0,len);
    }
    return data;
  }

  private byte[] getSerializedData(String id, String uniqueID,byte[] data) throws Exception
  {
    byte[] pdu = SUMPDU.serializePDU(new SUMPDU(id,uniqueID,data));
    return pdu;
  }

  private byte[] getDeserializedData(byte[] packet) throws Exception
  {
    if(packet == null)
      return null;
    if(packet == SUMPDU.CLOSE_SESSION)
    {
      close();
    }
    SUMPDU pdu = SUMPDU.deSerializePDU(packet);
    String id = pdu.id;
    byte[] data = pdu.data;
    // A CLOSE_SESSION PDU ends the session locally and hands back no data.
    if(id.equals("CLOSE_SESSION"))
    {
      close();
      return null;
    }
    return data;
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

  /**
   * Progress status 106 is the value the failure paths in run also set when the session ends.
   */
  private void close()
  {
    servletURL = null;
    UNIQUE_ID = null;
    SUMClientUtil.setProgressStatus(106);
    connected = false;

  }


  private Random rand = null;

  /**
   * Session id sent by the server at open time, used as the PDU id for every later request.
   */
  private String UNIQUE_ID = null;


}
