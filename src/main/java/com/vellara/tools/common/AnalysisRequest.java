package com.vellara.tools.common;

import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.model.io.FindingFilter;
import com.vellara.tools.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What an analysis is asked to do: the classes to analyse, the rules to check,
 * where to write the findings and the filters that each finding passes.
 */
public class AnalysisRequest {

  private final List<FindingFilter> filters = new ArrayList<FindingFilter>();
  private boolean outputBatchFiles;
  private Logger logger;
  private String outputDir;
  private List<String> classpath;
  private List<String> libClasspath;
  private List<File> sourceDirs;
  private SpecificationProvider ruleProvider;

  /**
   * Add a filter that each finding passes, with its XML element, in the order added.
   */
  public void addFilter(FindingFilter filter) {
    filters.add(filter);
  }

  public List<FindingFilter> getFilters() {
    return filters;
  }

  public void setOutputBatchFiles(boolean outputBatchFiles) {
    this.outputBatchFiles = outputBatchFiles;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * The folder to which the findings are written.
   */
  public void setOutputDir(String outputDir) {
    this.outputDir = outputDir;
  }

  public String getOutputDir() {
    return outputDir;
  }

  /**
   * The class folders and jars to analyse.
   */
  public void setClasspath(List<String> classpath) {
    this.classpath = classpath;
  }

  public List<String> getClasspath() {
    return classpath;
  }

  /**
   * The class folders and jars that the analysed classes use, not analysed themselves.
   */
  public void setLibClasspath(List<String> libClasspath) {
    this.libClasspath = libClasspath;
  }

  public void setSourceDirs(List<File> sourceDirs) {
    this.sourceDirs = sourceDirs;
  }

  /**
   * The rules to check; when none are set, the engine's own rules.
   */
  public void setRuleProvider(SpecificationProvider ruleProvider) {
    this.ruleProvider = ruleProvider;
  }

  public SpecificationProvider getRuleProvider() {
    return ruleProvider;
  }
}
