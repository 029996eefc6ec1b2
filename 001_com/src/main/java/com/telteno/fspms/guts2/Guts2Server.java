/*
 * Spring configuration that scans this package for components and enables AspectJ proxies for
 * them.
 */
package com.telteno.fspms.guts2;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@ComponentScan
@EnableAspectJAutoProxy
public class Guts2Server {
}
