/*
 * Times methods annotated with TimeMonitor inside com.eltevel packages. A call that runs at or
 * over the annotation's timeout in milliseconds is reported through reportExecuteTimeOut under
 * "exetimeout", tagged with the target's class name, the method name and the argument count.
 */
package com.eltevel.utils.error.report;

import com.eltevel.annotation.TimeMonitor;

import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AspectJTimeAOP {
	@Around("timeMonitorMethodPointCut()")
	public Object aroundMethodTimeMonitor(ProceedingJoinPoint pjp)
			throws Throwable {
		Object target = pjp.getTarget();
		String method = pjp.getSignature().getName();
		Object[] args = pjp.getArgs();
		// If the target's class itself carries TimeMonitor, the call proceeds with no timing at
		// all.
		if (target.getClass().isAnnotationPresent(TimeMonitor.class)) {
			return pjp.proceed(pjp.getArgs());
		} else {
			// If reading the method's annotation throws, the stack trace is printed and this 1000
			// ms default is used.
			int timeout = 1000;
			try {
				timeout = ((MethodSignature) pjp.getSignature()).getMethod()
						.getAnnotation(TimeMonitor.class).timeout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			StopWatch sw = new StopWatch();
			String  urlInfo = pjp.getTarget().getClass().getName();
			sw.start();
			try {
				// Reporting happens in finally, so a slow call is reported whether it returns or
				// throws.
				return pjp.proceed(pjp.getArgs());
			} finally {
				sw.stop();
				long elapsedTime = sw.getTime();

				if (elapsedTime >= timeout) {
					String argsSize;
					if (args.length == 1
							&& pjp.getArgs()[0] instanceof java.lang.Number) {
						// A single Number argument is added to the count, e.g. "1:42"; otherwise
						// only the count is reported.
						argsSize = String.valueOf(args.length) + ":"
								+ String.valueOf(pjp.getArgs()[0]);
					} else {
						argsSize = String.valueOf(args.length);
					}
				
					ToodouErrorTool.reportExecuteTimeOut("exetimeout",urlInfo,(int) elapsedTime, "method:" + method, "argsize:"+ argsSize);
				}
			}
		}
	}

	/**
	 * Only methods annotated with TimeMonitor inside com.eltevel packages.
	 */
	@Pointcut("within(com.eltevel..*) && @annotation(com.eltevel.annotation.TimeMonitor)")	
	public void timeMonitorMethodPointCut() {
	}
	
}
