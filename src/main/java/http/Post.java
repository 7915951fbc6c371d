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

public class Post {

    /**
     * Each worker thread gets its own user number and server URL.
     */
    static class ThreadParams {
        public String url;
        public int num;

        ThreadParams(String url, int num) {
            this.num = num;
            this.url = url;
        }
    };


    /**
     * The order matters, because readJsons maps file line i to entry i.
     */
    static String[] testNames = { // Типы тестов
            "all", // полный тест
            "purchasempz", // Приобретение МПЗ
            "makeorder", // Формирование приходных ордеров
            "makeinvoice", // Формирование счета-фактуры
            "makepurchasebook", // Формирование книги покупок (регистрация счета-фактуры)
            "makewiring", // Формирование проводок
            "warmup", // Вход/ прогрев
            "test" // тестовый тест
    };
    
    static String url = "http://localhost:8080/ws/";
    static long number = -1;   // номер документа
    static int len = 0;   // число значащих разрядов для номера
    static String prefix;   // префикс номера документа
    static int timeOut = 15000;   // тайм-аут для ответа
    static Thread[] threads;   // список потоков
    static int count = 1;   // число потоков
    static int delay = 0;   // задержа перед запуском одного потока
    
    static int oneServerCount = 0; // сколько потков на один сервер
    static String startURL;
    
    static int batchCount = 0; // сколько потоков стартуют пачками
    static String testName = "warmup"; // тип теста
    static Integer finished = 0;   // Счетчик окончания работы потоков Интеджер
    static PrintWriter logfile = null;   // Файл лог
    static String logstyle = "short";
    static Integer proceed = 0;   // Число выполненных Итеджер
    static Integer errors = 0;   // Число ошибок Итеджер
    static int firstUser = 0;   // номер первого пользователя
    static int testTime = 0;    // время теста в сек
    static int docCount = 0;   // Число генерируемых документов
    static int execTime = 0;   // 0 - не использовать    // Время выполнения тестов в ms
    static Long callsTime = 0L; // Суммарное время вызовов Long
    static int reserve = 1;   // запас по числу документов
    static long started = 0;    // время начала теста в ms
    static int stressDelay = 0;    // Время паузы между документами
    static List<String> urls = null; // список ссылок на сервер из файла
    static HashMap<String, String> jsons = null; // Список json запросов из файла
    static int curUrl = 0; // текущий url из списка
    static int retries = 0;    // число повторных запросов
    static int warmupReruns = 0;    // число повторных прогонов
    static String server = System.getProperty("server", "http://10.2.4.137:4513"); // сервер для прогрева и списка пользователей
    
    /**
     * This returns the running number for the per-thread log lines.
     */
    public static long getNextFinished() {
    	synchronized(Post.class) {
    	    finished++;
            return finished;
    	}
    }

    public static void incProceed() {
        synchronized(Post.class) {
            proceed++;
        }
    }

    public static boolean incErrors(String username) {
        synchronized(Post.class) {
            errors++;
            return errors > 0;
        }
    }

    public static void incCalls(long time) {
        synchronized(Post.class) {
            callsTime += time;
        }
    }
    
    public static boolean stop() {
        synchronized(Post.class) {
            if(proceed > 0) { // предварительно посчитана средняя скорость выполнения
                long avg = callsTime / proceed;
                // This is the remaining test time in ms. For example, testTime 60 after 58500 ms
                // of running leaves 1500.
                int timeLeft = testTime * 1000 - (int)(System.currentTimeMillis() - started);
                // Both conditions must hold: docCount reached, and less time left than one average
                // call. With avg 400 and 1500 ms left the test goes on.
                return proceed >= docCount && timeLeft < avg;
            }
            // Before the first success there is no average, so a run without docCount stops when
            // its time is up.
            return docCount == 0 && testTime * 1000 < System.currentTimeMillis() - started;
        }
    }
    
    public static void recalcDelay() {
        synchronized(Post.class) {
            if(proceed > 0) { // предварительно посчитана средняя скорость выполнения
                long avg = callsTime / proceed;
                if(execTime > avg) { // надо вносить паузу
                    // The pause fills each call up to execTime. For example, execTime 1000 and avg
                    // 300 give 700 ms. When avg exceeds execTime, the previous pause stays.
                    stressDelay = (int)(execTime - avg);
                }
            }
        }
    }
    
    static boolean isError(String result) {
    	// Results "-1" and "0", and any text containing "error" or "connect", count as a failed
    	// call for retrying.
    	return result.equals("-1") || result.equals("0") || result.contains("error") || result.contains("connect"); 
    }
    
    static int sendPost(String sUrl, String username, String request)  {
    	int retry = 0;
    	String result;
    	// doSendPost runs once, then up to retries more times while the result looks failed, with a
    	// 1 s pause before each repeat. The "-2" returned on an exception is not matched by isError,
    	// so such calls are not repeated.
    	while(isError(result = doSendPost(sUrl, username, request)) && retry++ < retries) {
            try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupted pause gives 0, so the call is not counted as proceeded.
				return 0;
			}
        }
    	
    	// Only text results are treated as errors here. Numeric codes such as 0 or -2 pass on and
    	// are returned as numbers.
    	if(result.contains("error") || result.contains("connect")) {
    		System.out.println(sUrl);
    		if(incErrors(username)) {
                log2(sUrl + " " + result);
    		}
    		return 0;
    	}
    	
        log2(sUrl + " " + result); // вывод с заданным форматом
    	return Integer.parseInt(result);
    }

    /**   Отправка POST
     */
    static String doSendPost(String sUrl, String username, String request)  {
        try {
            URL url = new URL(sUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            connection.setReadTimeout(timeOut);
            connection.setConnectTimeout(timeOut);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            
            byte[] body = request.getBytes();
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Every user is sent with the same password "guest".
            String userpass = username + ":" + "guest";
            String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());
            connection.setRequestProperty("Authorization", basicAuth);
            connection.connect(); //Вот здесь - отправка
            try(OutputStream os = connection.getOutputStream()) {
                os.write(body); // Вот здесь - запрос
            }
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int result = 0;
            // Each response line is read. A line with "error" or "connect" is returned at once,
            // and non-numeric lines are only logged. The last numeric line becomes the code, and
            // an empty body gives "0".
            while ((line = reader.readLine()) != null) {
                try {
                	if(line.contains("error") || line.contains("connect")) {
                		return line;
                	}
                    result = Integer.valueOf(line); // код возврата
                } catch(Exception e) {
                	log(line);
                }
            }
            return String.valueOf(result);
        } catch (Exception e) {
            // The exception is counted as an error here, and "-2" tells the caller the call
            // failed.
            incErrors(username);
            log(e.getMessage());
            return "-2";
        }
    }

    /** Вызов POST с форматированием
     *
     * @return время отработки в ms
     */
    static long formatSendPost(ThreadParams p, int iteration) {	// полная процедура счета по разу
    	int result = 0;
        // With firstUser 100 and p.num 5 the user is user105.
        String username = "user" + (p.num + firstUser);    // пользователь
        // The zero padding keeps the width of the start ID. With len 6, 42 becomes "000042". A
        // longer number is not cut, because the width is only a minimum.
        String format = len > 0 ? "%0"+ len +"d" : "%d";
        // The document number gives each pair of thread p.num (0..count-1) and iteration its own
        // value. For example, with number 1000, count 10, thread 3 and iteration 2 the result is
        // 1000 + 3 + 20 = 1023, or "AB001023" with prefix "AB" and len 6.
        String strnum = prefix + String.format(format, number + p.num + iteration * count); // номер документа; iteration - сколько раз один поток проходит цикл
        long start = System.currentTimeMillis();
        // The "test" branch leaves result at 0, because test() counts its own success.
        if( testName.toLowerCase().equals("test") ) {
            test(p.url, username, String.format(jsons.get(testName.toLowerCase()), strnum));
        } 
        else {
        	result = sendPost(
                    p.url,
                    username,
                    String.format(
                        jsons.get(testName.toLowerCase()),
                        username + "_" + strnum
                    )
                );
        }
        long stop = System.currentTimeMillis();
        // Only a return code of exactly 1 counts as proceeded.
        if(result == 1) {
        	incProceed();
        }
        
        return stop - start; // время выполнения в ms
    }

    /** Создание супервизора выставления паузы
     *
     * @return поток
     */
    static Thread newSupervisor() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The pause is recomputed once a second until stop() is true.
                    while(!stop()) { // если не остановили по времени\числу документов 
                    	recalcDelay(); // выставляем паузу из расчета времени
                        Thread.sleep(1000); // каждую секунду проверяем
                    }
                } catch(Exception e) {
                    // не отрабатывать
                }
            }
        });
        thread.start(); // старт потока
        return thread;
    }

    /** Создание стрессового ритма теста
    *
    * @return поток
    */
    static Thread newStressThread(ThreadParams p) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int i = 0;
                boolean first = true;
                while(!stop()) { // пока не остановили по времени\числу документов
                    long time = formatSendPost(p, i++);
                    incCalls(time); // засчитываем счетчик времени
                    String username = "user" + (p.num + firstUser);
                    String format = len > 0 ? "%0"+ len +"d" : "%d";
                    String strnum = prefix + String.format(format, number + p.num + (i - 1) * count); // номер документа
                    log(getNextFinished() + ": User " +  username + " docnum " + strnum + " created at: "
                 		   + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSSS").format(LocalDateTime.now()));
                    try {
                    	int delay;
                    	if(first && stressDelay > 0) {
                    		// The first pause is random in [0, stressDelay) so threads do not fire
                    		// in step. A negative value from Math.abs of Integer.MIN_VALUE is
                    		// clamped to 0 below.
                    		delay = Math.abs(ThreadLocalRandom.current().nextInt()) % stressDelay;
                    		first = false;
                    	}
                    	else
                    		delay = stressDelay;
                        // не выйти за границу времени
                        int timeLeft = testTime * 1000 - (int)(System.currentTimeMillis() - started);
                        // A pause longer than the remaining time is shortened to end 1 s before
                        // the test time runs out.
                        if(delay > timeLeft) { // слишком медленно
                            delay = timeLeft - 1000;
                        }
                        if(delay < 0) {
                            delay = 0;
                        }
                        Thread.sleep(delay);
                    } catch(Exception e) {
                        // не отрабатывать
                        break;
                    }
                }
            }
        });
        thread.start(); // старт потока
        return thread;
    }

    /** Поток с однократным вызовом теста
     *
     * @return поток
     */
    static Thread newThread(ThreadParams p) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                long time = formatSendPost(p, 0);
                String username = "user" + (p.num + firstUser);
                log(getNextFinished() + ": User " +  username + " " + testName + " finished with time: " + time + " ms");
            }
        });
        thread.start();
        return thread;
    }

    /** прогон теста
     *
     */
    static void test(String sUrl, String username, String request)  {
        try {
            log(username + "--->" + sUrl + " " + request);
            Thread.sleep(300); // иммитация
            incProceed();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Выделение числа в префикс и число
     *  param str Строчка с числом ввида xxx000
     */
    static void parseNumber(String str) {
        prefix = "";
        char[] arr = str.toCharArray(); // массив символов из строки
        int i = 0;
        // Leading non-digits become the prefix. For example, "INV000120" gives prefix "INV",
        // number 120 and len 6.
        while(i < str.length() && (arr[i] < '0' || arr[i] > '9')) {
            prefix += arr[i++];
        }
        // The rest must be all digits, or Long.valueOf throws.
        number = Long.valueOf(str.substring(i));
        len = str.length() - i; // число разрядов
    }

    /** Цикл симуляции
     *
     */
    static void mainLoop(Function<ThreadParams, Thread> function) throws InterruptedException {
        long start = System.currentTimeMillis();
        int retry = 0;
        int orgCount = count;
        int startNum = 0;
        // Only the warmup test is rerun, at most warmupReruns more times, for the threads still
        // without a success. startNum moves past the threads already used, so later rounds take new
        // user numbers.
        do {
            loop(function, startNum);
            // Each round starts again from the first server.
            firstPort();
            startNum += count;
            count = orgCount - proceed; // потоки без успеха
        } while( count > 0 && retry++ < warmupReruns && testName.toLowerCase().equals("warmup") );
        // Errors are reset to the shortfall against the original thread count, replacing the
        // counts gathered during the calls.
        errors = orgCount - proceed;
        long stop = System.currentTimeMillis();

        // Without docCount, proceeded is capped at the number of threads.
        if(docCount == 0 && proceed > orgCount) { // процесс мог стартовать раньше и выполнить на 1 больше
            proceed = orgCount;
        }
        if(errors < 0) { // в поток могли проскользнуть лишние единицы
            errors = 0;
        }

        log("================ Тестирвание закончено ===============");
        log(getTestName());
        log("Выполнено операций " + proceed);
        log("Ошибок " + errors);
        log("*******   время выполнения теста = " + (stop - start) + " ms");
    }

    /** Цикл симуляции
     *
     */
    static void loop(Function<ThreadParams, Thread> function, int startNum) throws InterruptedException {
        long start = System.currentTimeMillis();
        int serverCount = 1; // считаем с единицы
        int bCount = 1;
        // Math.max keeps the array size at 0 or more after count is reduced between rounds.
        threads = new Thread[Math.max(count, 0)];
        for(int i = 0; i < count; i++) {
            if( delay > 0 ) { // не стартуем разом
                Thread.sleep(delay); // пауза между потоками
            }
            // Each thread takes the url current at its creation, so later server switches do not
            // affect it.
            threads[i] = function.apply(new ThreadParams(url, startNum + i));
            // After every batchCount threads the url goes back to the first server. For example,
            // batchCount 3 resets after threads 3, 6 and so on.
            if( batchCount > 0 && (i + 1) / batchCount + 1 > bCount) { // старт пачкой
                firstPort();
                serverCount++;
                bCount++;
            }
            // After every oneServerCount threads the next server is taken.
            if( oneServerCount > 0 && (i + 1) / oneServerCount + 1 > serverCount) {
                nextPort();
                serverCount++;
            }
        }
        long stop = System.currentTimeMillis();
        log("*** " + testName + " запущено потоков пользователя: " + count + " за = " + (stop - start) + " ms");
        // The round ends only when all its threads have finished.
        for(Thread thread : threads) {
            thread.join(); // wait terminated
        }
    }

    /** Нить на первый сервер
     * 
     */
    static void firstPort() { // первый порт
        if(urls == null) {
            url = startURL; // сбрасываем на начальный адрес
        } 
        else {
            curUrl = 0;
            url = urls.get(curUrl);
        }
    }

    /** Следующий порт
     */
    static void nextPort() {
        if(urls == null) { // автоматически инкрементируем порт
            int pos = url.indexOf(':') + 1;
            String str = url.substring(pos);
            pos += str.indexOf(':') + 1;
            str = url.substring(pos);
            int end = str.indexOf('/');
            if(end > 0) {
                str = str.substring(0, end);
            }
            int port = Integer.valueOf(str) + 1;
            url = url.substring(0, pos) + port + (end > 0 ? url.substring(pos + end) : "");
        } 
        else {
            url = urls.get(++curUrl);
        }
    }

    static boolean checkTestName() {
        for(String test: testNames) {
            if(test.toLowerCase().equals(testName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    static String getTestName() {
        if(testName.toLowerCase().equals("warmup")) {
            return "Вход/прогрев";
        }
        if(testName.toLowerCase().equals("all")) {
            return "Полный тест";
        }
        if(testName.toLowerCase().equals("purchasempz")) {
            return "Приобретение МПЗ у поставщика (накладные снабжение)";
        }
        if (testName.toLowerCase().equals("makeorder")) {
            return "Формирование приходных ордеров на поступление ТМЦ";
        }
        if (testName.toLowerCase().equals("makeinvoice")) {
            return "Формирование счетов-фактур";
        }
        if(testName.toLowerCase().equals("makepurchasebook")) {
            return "Формирование книги покупок (регистрация счетов-фактур)";
        }
        if (testName.toLowerCase().equals("makewiring")) {
        	return "Формирование проводок";
        }
        if(testName.toLowerCase().equals("test")) {
            return "Тестовый тест";
        }
        return "Неизвестный тест";
    }

    /** Чтение строчек json из файла
     *
     */
    static boolean readJsons(String filename) {
        int i = 0;
        jsons = new HashMap<>();
        try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {
            String line;
            while( (line = bufferreader.readLine()) != null ) {
                // Line i is the request template for testNames[i], so the file order must follow
                // that array. Each template goes through String.format with one %s for the
                // document ID, so a literal % must be written as %%. Extra lines run past the
                // array and make this return false.
                jsons.put(testNames[i++], line); // ключ - тест
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /** Чтение строчек ссылок из файла
    *
    */
    static void readUrls(String filename) {
        urls = new ArrayList<>();
        try (BufferedReader bufferreader = new BufferedReader(new FileReader(filename))) {
            String line;
            while( (line = bufferreader.readLine()) != null ) {
                urls.add(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** парсинг с именем параметра
     */
    static boolean parseOneParam(String[] args, int i) {
        if(i + 1 >= args.length) { // для параметра мало аргументов
            return false;
        }
        try {
            switch(args[i]) { // проверяем параметры
                case "-c":
                    count = Integer.valueOf(args[i + 1]);
                    break;
                case "-d":
                    delay = Integer.valueOf(args[i + 1]);
                    break;
                case "-t":
                    timeOut = Integer.valueOf(args[i + 1]);
                    break;
                case "-o":
                    oneServerCount = Integer.valueOf(args[i + 1]);
                    break;
                case "-b":
                    batchCount = Integer.valueOf(args[i + 1]);
                    break;
                case "-l":
                    logstyle = args[i + 1];
                    break;
                case "-u":
                    firstUser = Integer.valueOf(args[i + 1]);
                    break;
                case "-a":
                    docCount = Integer.valueOf(args[i + 1]);
                    break;
                case "-s":
                    testTime = Integer.valueOf(args[i + 1]);
                    break;
                case "-r":
                    reserve = Integer.valueOf(args[i + 1]);
                    break;
                case "-p":
                    stressDelay = Integer.valueOf(args[i + 1]);
                    break;
                case "-z":
                    retries = Integer.valueOf(args[i + 1]);
                    break;
                case "-x":
                    warmupReruns = Integer.valueOf(args[i + 1]);
                    break;
                default:
                	System.out.println("invalid option " + args[i]);
                    return false;
            }
            return true;
        } catch (Exception e ) {
            System.out.println("for " + args[i] + " invalid option value " + args[i + 1]);
            return false;
        }
    }

    /** парсинг с именованными параметрами
     */
    static boolean parseNamedParams(String[] args) {
        System.out.println("params: URL testName startID [" +
        		"-c threadsCount] [-d startDelay] [-t timeOut] [-o oneServerCount] [-b batchCount]");
        System.out.println("   [-u firstUserNum] [-a docCount] [-s testSec] [-r reserve] [-p pingDelay]");
        if(args.length < 3) {
            System.out.println("URL, testName and startID required");
            return false;
        }
        url = args[0];
        if(!url.startsWith("http://")) {
            readUrls(url);
            if(urls.size() == 0) {
                System.out.println("Cannot read file "+url);
                return false;
            }
            oneServerCount = 1;
            batchCount = urls.size();
            firstPort(); // первый поток - на первый адрес из списка
        }
        else {
            startURL = url;
        }

        testName = args[1];

        if(!checkTestName()){
            System.out.println("Invalid test name "+testName);
            return false;
        }

        // The start ID "warmup" skips parsing and leaves number at -1.
        if(args[2].toLowerCase().equals("warmup")) {
            number = -1;
        } else {
            parseNumber(args[2]); // префикс и номер
        }

        int i = 3;
        
        while(i < args.length) {
            if(!parseOneParam(args, i)) {
                return false;
            }
            // Options come in flag/value pairs. A flag without a value is rejected by
            // parseOneParam.
            i += 2; // следующий параметр
        }

        return true;
    }

    /** парсинг с позиционными параметрами
     */
    static boolean parsePositionParams(String[] args) {
        System.out.println(
                "params: URL testName startID [threadsCount] [startDelay] [timeOut] [oneServerCount] [batchCount] [firstUserNum]"
        );

        if(args.length < 3) {
            System.out.println("URL, testName and startID required");
            return false;
        }
        url = args[0];
        startURL = url;

        testName = args[1];

        if(!checkTestName()){
            System.out.println("Invalid test name "+testName);
            return false;
        }

        if(args[2].toLowerCase().equals("warmup")) {
            number = -1;
        } else {
            parseNumber(args[2]); // префикс и номер
        }

        if(args.length > 3) {
            count = Integer.valueOf(args[3]);
        }

        if(args.length > 4) {
            delay = Integer.valueOf(args[4]);
        }

        if(args.length > 5) {
            timeOut = Integer.valueOf(args[5]);
        }

        if(args.length > 6) {
            oneServerCount = Integer.valueOf(args[6]);
        }

        if(args.length > 7) {
            batchCount = Integer.valueOf(args[7]);
        }

        if(args.length > 8) {
            logstyle = args[8];
        }

        if(args.length > 9) {
            firstUser = Integer.valueOf(args[9]);
        }
        return true;
    }

    static void initLog() {
        try {
            // The file is named after the test, for example test-warmup.log, and is overwritten on
            // each run.
            logfile = new PrintWriter(new FileOutputStream(new File("test-" + testName + ".log")));
        } catch (Exception e) {
            e.printStackTrace();
            logfile = new PrintWriter(OutputStream.nullOutputStream()); // лог только на консоль
        }
    }

    static void closeLog() {
        if(logfile != null) {
            logfile.close();
        }
    }

    static void log(String str) {
        log(str, true); // лог в файл
    }

    static void log2(String str) {
        // The console always gets the line, but the file gets it only when the log style is
        // "full".
        log(str, logstyle.equals("full")); // в файл только для полного стиля
    }

    static void log(String str, boolean toFile) {
        // The lock serialises console and file output line by line. initLog must have created
        // logfile before any logging.
        synchronized(logfile) {
            System.out.println(str);  // вывод на консоль
            if(toFile) {
                try {
                    logfile.println(str);  // вывод в файл
                } catch (Exception e) {
                    e.printStackTrace();
                    logfile.close();
                }
            }
        }
    }

    static String listPost =
        "{\"action\": \"list\"}"
    ;
    
    static String tstPost =
        "{\n" +
        "  \"action\": \"atmcall\",\n" +
        "  \"class\": \"vRZHD\",\n" +
        "  \"id\": 3,\n" +
        "  \"jsonrpc\": \"2.0\",\n" +
        "  \"method\": \"IRZHD_MakeInvoice\",\n" +
        "  \"params\": {\n" +
        "    \"_pId\": \"000\"\n" +
        "  }\n" +
        "}"
    ;

    static Thread threadSendPost(String sUrl, String username, String request)  {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                long time = System.currentTimeMillis();
                System.out.println("result=" + doSendPost(sUrl, username, request));
                System.out.println("time: "+(System.currentTimeMillis() - time));
            }
        });
        thread.start();
        return thread;
    }

    static void warmUp(int count, int delay) {
        for(int i = 0; i < count; i++) {
            // The printed time includes the sleep after each call.
            long time = System.currentTimeMillis();
            System.out.println("result=" + doSendPost(server + "/ws", "user" + i, tstPost));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println("time: "+(System.currentTimeMillis() - time));
        }
    }

    static void warmUp2(int count, int delay) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        for(int i = 0; i < count; i++) {
            threads.add(threadSendPost(server + "/ws", "user" + i, tstPost));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for(Thread thread: threads) {
            thread.join();
        }
    }

    static void userList() {
        for(int i = 0; i < 1000000; i++ ){
            System.out.println(i);
            System.out.println("result=" + doSendPost(server + "/sys", "admin", listPost));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if(args.length > 0) { // нагрузочный тест
            // The positional form is taken when the fourth argument is not an option flag.
            boolean named = args.length < 4 || args[3].startsWith("-");
            if(!(named ? parseNamedParams(args) : parsePositionParams(args)) || !readJsons("jsons.txt")) {
                return;
            }
            initLog();
            started = System.currentTimeMillis();
            if(testTime > 0 || docCount > 0) { // стресс по времени или числу документов
                newSupervisor();
                mainLoop(Post::newStressThread);
            } else {
                mainLoop(Post::newThread);
            }
            closeLog();
            return;
        }

        // A timeout of 0 means HttpURLConnection waits without limit.
        timeOut = 0;

        initLog();

        // warmUp2 waits for its threads, so closeLog runs after the last request.
        warmUp2(150, 1);

        closeLog(); // заканчиваем логирование
    }
}
