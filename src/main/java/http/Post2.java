/*
 * Drives an HTTP load test in which numbered worker threads POST a JSON body with Basic
 * authentication and read back an integer result, where 1 counts as a success. Each body comes
 * from a per-test template filled with a generated document number. Static counters, guarded by
 * the class lock, hold successes, errors and summed call time, and stop() and recalcDelay() read
 * them so a supervisor and stress threads can end a timed run and pace calls. mainLoop() starts
 * rounds of threads through loop(), which spreads them over ports or a URL list, then logs a
 * summary. initLog() must run before any log call, and main, as shown, sends one list request and
 * closes the log.
 */
package http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

public class Post2 {

	/**
	 * Per-thread input: the target URL at creation time and the thread's number, which selects
	 * both its user name and its document number.
	 */
	static class ThreadParams {
		public String url;

		public int num;

		ThreadParams(String aUrl, int aNum) {
			num = aNum;
			url = aUrl;
		}
	}

	/**
	 * Order matters: readJsons maps line k of the template file to the k-th name here.
	 */
	static String[] testNames={"all","purchasempz","makeorder","makeinvoice","makepurchasebook","makewiring","warmup","test"};

	static String url="http://localhost:8080/ws/";
	/**
	 * Base document number parsed from startID, or -1 when startID is "warmup".
	 */
	static long number=-1;
	/**
	 * Digit width for zero-padding document numbers, taken from the digit part of startID.
	 */
	static int len=0;
	static String prefix;
	static int timeOut=15000;
	static Thread [] threads;
	/**
	 * Threads per round; mainLoop lowers it to the number of threads that still lack a success.
	 */
	static int count=1;
	static int delay=0;
	/**
	 * After every this many started threads, loop moves to the next port or URL; 0 disables this.
	 */
	static int oneServerCount=0;
	static String startURL;
	/**
	 * After every this many started threads, loop goes back to the first port or URL; 0 disables
	 * this.
	 */
	static int batchCount=0;
	static String testName="warmup";
	static Integer finished=0;
	static PrintWriter logfile = null;
	static String logstyle="short";
	/**
	 * Cumulative success count across all rounds, read by stop, recalcDelay and mainLoop.
	 */
	static Integer proceed=0;
	static Integer errors=0;
	static int firstUser=0;
	/**
	 * Run length in seconds for the timed stop and delay clamp.
	 */
	static int testTime=0;
	/**
	 * Minimum number of successes before a timed run may stop early.
	 */
	static int docCount=0;
	/**
	 * Target milliseconds per call; recalcDelay pads each call up to it.
	 */
	static int execTime=0;
	static Long callsTime=0L;
	static int reserve=1;
	/**
	 * Run start in epoch milliseconds that elapsed time is measured from.
	 */
	static long started=0;
	static int stressDelay=0;
	static List<String> urls=null;
	static HashMap<String,String> jsons=null;
	static int curUrl=0;
	static int retries=0;
	static int warmupReruns=0;
	static String server=System.getProperty("server", "http://10.2.4.137:4513");

	/**
	 * Gives each logging thread a distinct, increasing sequence number under the class lock.
	 */
	public static long getNextFinished() {
		synchronized (Post2.class) {
			finished++;
			return finished;
		}
	}

	public static void incProceed() {
		synchronized (Post2.class) {
			proceed++;
		}
	}

	/**
	 * Counts one error; the username is not used in the count.
	 */
	public static boolean incErrors(String username) {
		synchronized (Post2.class) {
			errors++;
			return errors>0;
		}
	}

	public static void incCalls(long time) {
		synchronized (Post2.class) {
			callsTime+=time;
		}
	}

	/**
	 * Stops when enough documents are done and the time left is shorter than one average call, so
	 * a new call would likely overrun. For example, with testTime 60, 55 s elapsed and an average
	 * of 6000 ms, timeLeft is 5000 and the run stops once proceed reaches docCount.
	 */
	public static boolean stop() {
		synchronized (Post2.class) {
			if (proceed>0) {
				long avg=callsTime/proceed;
				int timeLeft=testTime*1000-(int)(System.currentTimeMillis()-started);

				if (proceed>=docCount && timeLeft<avg) return true;
			}
		}

		// Before the first success there is no average, so a run without docCount stops when its
		// time is up.
		return docCount==0 && testTime*1000<System.currentTimeMillis()-started;
	}

	/**
	 * Sets the stress pause to whatever brings an average call up to execTime; for execTime 2000
	 * and an average of 1500 the pause becomes 500 ms. If calls are already slower, the previous
	 * pause is kept.
	 */
	public static void recalcDelay() {
		synchronized (Post2.class) {
			if (proceed>0) {
				long avg=callsTime/proceed;

				if (execTime>avg) {
					stressDelay=(int)(execTime-avg);
				}
			}
		}
	}

	/**
	 * "-1" and "0" are non-success numeric answers worth retrying; a "-2" from a failed connection
	 * is not matched, so it is not retried.
	 */
	static boolean isError(String result) {
		return result.equals("-1") || result.equals("0") || result.contains("error") || result.contains("connect");
	}

	/**
	 * Returns the server's integer answer, 0 for an error text or an interrupted retry wait, or
	 * the last non-success number after retries run out.
	 */
	static int sendPost(String sUrl, String username, String request) {
		int retry=0;
		String result;

		for (;;) {
			result=doSendPost(sUrl, username, request);

			if (!isError(result)) {
				break;
			}

			// Gives at most retries+1 attempts, one second apart. With retries 0 there is a single
			// attempt.
			if (retry++ < retries) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return 0;
				}
			}
			else{
				break;
			}
		}

		// Only error texts are counted here; numeric failures such as "0" or "-1" fall through and
		// are parsed.
		if (result.contains("error") || result.contains("connect")) {
			System.out.println(sUrl);

			if (incErrors(username)) {
				log2(sUrl+" "+result);
			}

			return 0;
		}
		else {
			log2(sUrl+" "+result);

			return Integer.parseInt(result);
		}
	}

	/**
	 * Returns the last integer line of the response, or the first line containing "error" or
	 * "connect", or "0" when no line parses, or "-2" when the request itself throws.
	 * HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those also give
	 * "-2".
	 */
	static String doSendPost(String sUrl, String username, String request)
	{
		try {
	        URL url = new URL(sUrl);
	        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	        connection.setReadTimeout(timeOut);
	        connection.setConnectTimeout(timeOut);
	        connection.setRequestMethod("POST");
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        byte[] body = request.getBytes();
	        // The fixed length is the byte count of the body written below.
	        connection.setFixedLengthStreamingMode(body.length);
	        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

	        // Every user shares the fixed password "guest".
	        String userpass = username + ":" + "guest";
	    	String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
	        connection.setRequestProperty ("Authorization", basicAuth);

	        connection.connect();

	        try (OutputStream os = connection.getOutputStream()) {
	            os.write(body);
	        }

	        InputStream inputStream = connection.getInputStream();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
	        String line;
	        int result=0;
	        while ((line = rd.readLine()) != null) {
	            try {
	            // Lines that are neither error text nor an integer are logged and skipped, so the
	            // last integer line wins.
	            if (line.contains("error") || line.contains("connect")) return line;
	            result= Integer.valueOf(line);
	            }
	            catch (Exception e) {
	            	log(line);
	            }
	        }

	        return String.valueOf(result);
	    }
	    catch (Exception e) {
	    	incErrors(username);

	    	log(e.getMessage());

	        return "-2";
    	}
    }

	/**
	 * Builds the user name and a document number unique per thread and iteration, then times one
	 * call. For example, startID "DOC0042" gives prefix "DOC", number 42 and len 4; thread 3 at
	 * iteration 2 with count 10 yields 42+3+20 = 65, so "DOC0065". jsons must already hold a
	 * template for testName.
	 */
	static long formatSendPost(ThreadParams p, int iteration) {
		int result=0;
		String username="user"+(p.num+firstUser);

		String format=len>0?"%0"+len+"d" : "%d";
		String strnum=prefix+String.format(format,number+p.num+iteration*count);

		long start=System.currentTimeMillis();

		// The dry-run "test" counts its own success inside test(), so result stays 0 here.
		if (testName.toLowerCase().equals("test")) {
			test(p.url, username, String.format(jsons.get(testName.toLowerCase()), strnum));
		}
		else {
			result=sendPost(p.url, username, String.format(jsons.get(testName.toLowerCase()), username+"_"+strnum));
		}

		long stop=System.currentTimeMillis();


		if (result==1) {
			incProceed();
		}

		return stop-start;
	}

	/**
	 * Polls once a second, re-pacing stress threads until stop() reports the run is over; any
	 * exception ends the supervisor.
	 */
	static Thread newSupervisor() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					for (;;) {
						if (stop()) break;

						recalcDelay();

						Thread.sleep(1000);
					}
				}
				catch (Exception e) {}
			}
		});
		thread.start();

		return thread;
	}

	/**
	 * Repeats calls for one user until stop() says the run is over, adding each call's time to the
	 * shared total and pausing by the current stressDelay between calls.
	 */
	static Thread newStressThread(ThreadParams p) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int i=0;

				boolean first=true;

				for (;;) {
					if (stop()) break;

					long time=formatSendPost(p, i++);

					incCalls(time);

			    	String username="user"+(p.num+firstUser);

			    	String format=len>0?"%0"+len+"d" : "%d";
					// i was already incremented, so the call just made had index i-1.
					String strnum=prefix+String.format(format,number+p.num+(i-1)*count);

					log(getNextFinished()+": User "+username+" docnum "+strnum+" created at: "+DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSSS").format(LocalDateTime.now()));

					try {
						int delay;

						// the first pause is random so that threads do not fire in lockstep
						if (first && stressDelay>0) {
							delay=Math.abs(ThreadLocalRandom.current().nextInt())%stressDelay;
							first=false;
						}
						else {
							delay=stressDelay;
						}

						// The pause is cut so a thread wakes about a second before the run ends;
						// for example, a 5000 ms pause with 3000 ms left becomes 2000 ms, and a
						// negative result becomes 0.
						int timeLeft=testTime*1000-(int)(System.currentTimeMillis()-started);

						if (delay>timeLeft) delay=timeLeft-1000;

						if (delay<0) delay=0;

						Thread.sleep(delay);
					}
					catch (Exception e) {
						return;
					}
				}
			}
		});
		thread.start();

		return thread;
	}

	/**
	 * Makes exactly one call at iteration 0 and logs its duration.
	 */
	static Thread newThread(ThreadParams p) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				long time=formatSendPost(p, 0);

		    	String username="user"+(p.num+firstUser);

		    	log(getNextFinished()+": User "+username+" "+testName+" finished with time: "+time+" ms");
			}
		});
		thread.start();

		return thread;
	}

	/**
	 * Dry run that only logs the request, waits 300 ms and counts a success without any network
	 * call.
	 */
	static void test(String sUrl, String username, String request) {
		try {
			log(username+"--->"+sUrl+" "+request);

			Thread.sleep(300);

			incProceed();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits startID into its leading non-digit prefix and the number after it, keeping the tail's
	 * length as the padding width so leading zeros survive. A startID with no digits makes
	 * Long.valueOf throw.
	 */
	static void parseNumber(String text) {
		int i;
		prefix="";

		char []arr=text.toCharArray();

		for (i=0; i<text.length() && (arr[i]<'0' || arr[i]>'9'); i++) {
			prefix+=arr[i];
		}

		number=Long.valueOf(text.substring(i));

		len=text.length()-i;
	}

	/**
	 * Runs rounds until no rerun is wanted. Each round gets fresh thread numbers, because startNum
	 * advances by the round's count, so reruns use new users and document numbers.
	 */
	static void mainLoop(Function<ThreadParams, Thread> function) throws InterruptedException{
		long start=System.currentTimeMillis();
		int retry=0;
		int orgCount=count;
		int startNum=0;

		for (;;) {
			loop(function, startNum);

			firstPort();

			startNum+=count;
			// proceed is cumulative, so count becomes the threads still without a success. Only
			// warmup reruns them, at most warmupReruns times. For example, count 10 with 7
			// successes reruns 3.
			count=orgCount-proceed;

			if (count>0 && retry++<warmupReruns && testName.toLowerCase().equals("warmup")) continue;

			break;
		}

		// Errors are reported as threads without a success, replacing the running error count; the
		// two clamps keep the summary within 0..orgCount when no docCount target is set.
		errors=orgCount-proceed;

		long stop=System.currentTimeMillis();

		if (docCount==0 && proceed>orgCount) proceed=orgCount;
		if (errors<0) errors=0;

		log("================ Тестирвание закончено ===============");
		log(getTestName());
		log("Выполнено операций "+proceed);
		log("Ошибок "+errors);
		log("*******   время выполнения теста = "+(stop-start)+" ms");
	}

	/**
	 * Starts count threads from the current URL and waits for all of them. With a URL list of
	 * three entries, oneServerCount 1 and batchCount 3, threads go to entries 0,1,2,0,1,2; the
	 * extra serverCount++ on a batch reset keeps the next port step in phase.
	 */
	static void loop(Function<ThreadParams, Thread> function, int startNum) throws InterruptedException{
		long start=System.currentTimeMillis();
		int serverCount=1;
		int bCount=1;

		// Sized to at least 0 so a negative remaining count still yields an empty round.
		threads=new Thread[Math.max(count, 0)];

		for (int i=0; i<count; i++) {
			if (delay>0) Thread.sleep(delay);

			threads[i]=function.apply(new ThreadParams(url, startNum+i));

			if (batchCount>0 && (i+1)/batchCount+1>bCount) {
				firstPort();

				serverCount++;
				bCount++;
			}

			if (oneServerCount>0 && (i+1)/oneServerCount+1>serverCount) {
				nextPort();

				serverCount++;
			}
		}

		long stop=System.currentTimeMillis();

		log("*** "+testName+" запущено потоков пользователя: "+count+" за = "+(stop-start)+" ms");


		// All threads are started before any join, so they run concurrently.
		for (Thread thread: threads) {
			thread.join();
		}
	}

	/**
	 * Returns to the starting URL, or to the first entry of the URL list.
	 */
	static void firstPort() {
		if (urls==null) {
			url=startURL;
		}
		else {
			curUrl=0;

			url=urls.get(curUrl);
		}
	}

	// increments the port in the current URL, or switches to the next URL from the list
	static void nextPort() {
		if (urls==null) {
			int pos=url.indexOf(':')+1;

			String part=url.substring(pos);

			pos+=part.indexOf(':')+1;

			part=url.substring(pos);

			int slash=part.indexOf('/');

			if (slash>0) part=part.substring(0,slash);

			int port=Integer.valueOf(part)+1;

			url=url.substring(0, pos)+port+(slash>0 ? url.substring(pos+slash) : "");
		}
		else {
			// With a list, callers must reset through firstPort before running past its end, or
			// get() throws.
			curUrl++;

			url=urls.get(curUrl);
		}
	}

	/**
	 * Case-insensitive match against the known test names.
	 */
	static boolean checkTestName() {
		for (String test: testNames) {
			if (test.toLowerCase().equals(testName.toLowerCase())) return true;
		}

		return false;
	}

	/**
	 * Maps the test name to the human-readable label used in log lines and the final report.
	 */
	static String getTestName() {
		if (testName.toLowerCase().equals("warmup")) {
			return "Вход/прогрев";
		}
		else if (testName.toLowerCase().equals("all")) {
			return "Полный тест";
		}
		else if (testName.toLowerCase().equals("purchasempz")) {
			return "Приобретение МПЗ у поставщика (накладные снабжение)";
		}
		else if (testName.toLowerCase().equals("makeorder")) {
			return "Формирование приходных ордеров на поступление ТМЦ";
		}
		else if (testName.toLowerCase().equals("makeinvoice")) {
			return "Формирование счетов-фактур";
		}
		else if (testName.toLowerCase().equals("makepurchasebook")) {
			return "Формирование книги покупок (регистрация счетов-фактур)";
		}
		else if (testName.toLowerCase().equals("makewiring")) {
			return "Формирование проводок";
		}
		else if (testName.toLowerCase().equals("test")) {
			return "Тестовый тест";
		}
		else{
			return "Неизвестный тест";
		}
	}
	/**
	 * Reads one JSON template per line, keyed by testNames in order; more lines than names makes
	 * the index overflow, which is caught and reported as false.
	 */
	static boolean readJsons(String filename) {
		int i=0;
	    String line;

	    jsons=new HashMap<String, String>();

		try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {

			while ((line = bufferreader.readLine()) != null) {
				jsons.put(testNames[i++], line);
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}
	}

	/**
	 * Reads one URL per line; a read failure leaves the list empty or partial, which the caller
	 * checks by size.
	 */
	static void readUrls(String filename) {
	    String line;

	    urls=new ArrayList<String>();

		try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {

			while ((line = bufferreader.readLine()) != null) {
				urls.add(line);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles one "-flag value" pair; returns false for a missing value, an unknown flag or a
	 * non-numeric value.
	 */
	static boolean parseOneParam(String []args, int i) {
		if (i+1<args.length) {
			try {
				switch (args[i]) {
					case "-c": count=Integer.valueOf(args[i+1]); break;
					case "-d": delay=Integer.valueOf(args[i+1]); break;
					case "-t": timeOut=Integer.valueOf(args[i+1]); break;
					case "-o": oneServerCount=Integer.valueOf(args[i+1]); break;
					case "-b": batchCount=Integer.valueOf(args[i+1]); break;
					case "-l": logstyle=args[i+1]; break;
					case "-u": firstUser=Integer.valueOf(args[i+1]); break;
					case "-a": docCount=Integer.valueOf(args[i+1]); break;
					case "-s": testTime=Integer.valueOf(args[i+1]); break;
					case "-r": reserve=Integer.valueOf(args[i+1]); break;
					case "-p": stressDelay=Integer.valueOf(args[i+1]); break;
					case "-z": retries=Integer.valueOf(args[i+1]); break;
					case "-x": warmupReruns=Integer.valueOf(args[i+1]); break;
					default: System.out.println("invalid option "+args[i]); return false;
				}
			}
			catch (Exception e) {
				System.out.println("for "+args[i]+" invalid option value "+args[i+1]);
				return false;
			}

			return true;
		}

		return false;
	}

	static boolean parseNamedParams(String []args) {
		System.out.println("params: URL testName startID [-c threadsCount] [-d startDelay] [-t timeOut] [-o oneServerCount] [-b batchCount]");
		System.out.println("   [-u firstUserNum] [-a docCount] [-s testSec] [-r reserve] [-p pingDelay]");

		if (args.length<3) {
			System.out.println("URL, testName and startID required");
			return false;
		}

		url=args[0];

		if (!url.startsWith("http://")) {
			readUrls(url);

			if (urls.size()==0) {
				System.out.println("Cannot read file "+url);
				return false;
			}

			oneServerCount=1;
			batchCount=urls.size();
			firstPort();
		}
		else {
			startURL=url;
		}

		testName=args[1];

		if (!checkTestName()) {
			System.out.println("Invalid test name "+testName);
			return false;
		}

		if (args[2].toLowerCase().equals("warmup")) {
			number=-1;
		}
		else {
			parseNumber(args[2]);
		}

		// Options are read in pairs from index 3, so an odd trailing flag fails in parseOneParam.
		for (int i=3; i<args.length; i+=2) {
			if (!parseOneParam(args, i)) return false;
		}

		return true;
	}

	/**
	 * Older positional form; a non-numeric value throws NumberFormatException instead of returning
	 * false.
	 */
	static boolean parsePositionParams(String []args) {
		System.out.println("params: URL testName startID [threadsCount] [startDelay] [timeOut] [oneServerCount] [batchCount] [firstUserNum]");

		if (args.length<3) {
			System.out.println("URL, testName and startID required");
			return false;
		}

		url=args[0];
		startURL=url;
		testName=args[1];

		if (!checkTestName()) {
			System.out.println("Invalid test name "+testName);
			return false;
		}

		if (args[2].toLowerCase().equals("warmup")) {
			number=-1;
		}
		else {
			parseNumber(args[2]);
		}

		if (args.length>3) count=Integer.valueOf(args[3]);
		if (args.length>4) delay=Integer.valueOf(args[4]);
		if (args.length>5) timeOut=Integer.valueOf(args[5]);
		if (args.length>6) oneServerCount=Integer.valueOf(args[6]);
		if (args.length>7) batchCount=Integer.valueOf(args[7]);
		if (args.length>8) logstyle=args[8];
		if (args.length>9) firstUser=Integer.valueOf(args[9]);

		return true;
	}

	/**
	 * Opens "test-<name>.log"; on failure a null-output writer is installed so log() still has a
	 * non-null lock and target.
	 */
	static void initLog() {
		try {
			logfile=new PrintWriter(new FileOutputStream(new File("test-"+testName+".log")));
		}
		catch (Exception e) {
			e.printStackTrace();
			logfile=new PrintWriter(OutputStream.nullOutputStream());
		}
	}

	static void closeLog() {
		if (logfile!=null) logfile.close();
	}

	static void log(String message) {
		log(message, true);
	}

	/**
	 * Always prints; writes to the file only when logstyle is "full".
	 */
	static void log2(String message) {
		log(message, logstyle.equals("full"));
	}

	/**
	 * Locking on logfile keeps each console and file line whole across threads; calling this
	 * before initLog throws, since synchronizing on null fails.
	 */
	static void log(String message, boolean toFile) {
		synchronized (logfile) {
			System.out.println(message);

			if (toFile) {
				try {
					logfile.println(message);
				} catch (Exception e) {
					e.printStackTrace();
					logfile.close();
				}
			}
		}
	}

	static String listPost="{\"action\": \"list\"}";

	static String tstPost=
			"{\n"+
			"  \"action\": \"atmcall\",\n"+
			"  \"class\": \"vRZHD\",\n"+
			"  \"id\": 3,\n"+
			"  \"jsonrpc\": \"2.0\",\n"+
			"  \"method\": \"IRZHD_MakeInvoice\",\n"+
			"  \"params\": {\n"+
			"    \"_pId\": \"000\"\n"+
			"  }\n"+
			"}";

	/**
	 * Fire-and-forget: starts one request on its own thread and prints its result and duration
	 * without joining.
	 */
	static void threadSendPost(String sUrl, String username, String request)
	{
		Thread thread = new Thread(new Runnable() {
			public void run() {
		   		long time=System.currentTimeMillis();
				System.out.println("result="+doSendPost(sUrl, username, request));
	    		System.out.println("time: "+(System.currentTimeMillis()-time));
			}
		});
		thread.start();
	}

	/**
	 * Sends requests one after another; the printed time includes the sleep after each call.
	 */
	static void warmUp(int count, int delay) {
		for (int i=0; i<count; i++) {
	    	long time=System.currentTimeMillis();

			System.out.println("result="+doSendPost(server+"/ws", "user"+i, tstPost));

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

    		System.out.println("time: "+(System.currentTimeMillis()-time));
		}
	}

	/**
	 * Starts one request thread per user, spaced by delay, without waiting for them.
	 */
	static void warmUp2(int count, int delay) {
		for (int i=0; i<count; i++) {
			threadSendPost(server+"/ws", "user"+i, tstPost);

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a single list request as admin to the /sys endpoint and prints the answer.
	 */
	static void userList() {
		for (int i=0; i<1; i++) {
			   		System.out.println(i);
    		System.out.println("result="+doSendPost(server+"/sys", "admin", listPost));
		}
	}

	public static void main(String[] args) throws InterruptedException {
		// A zero timeout makes HttpURLConnection wait without limit for both connecting and
		// reading.
		timeOut=0;

		initLog();

		userList();

		closeLog();
	}
}
