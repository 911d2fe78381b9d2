package es.ralvinor.gac.planning;

import es.ralvinor.gac.planning.commonrecovery.IRecoveredData;
import es.ralvinor.gac.planning.general.recovery.GeneralRecoveryCheckpointData;
import es.ralvinor.gac.planning.utils.UsefulMethods;
import es.unex.sextante.core.GeoAlgorithm;
import es.unex.sextante.core.Sextante;
import es.unex.sextante.exceptions.GeoAlgorithmExecutionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mpi.MPI;

/**
 * Template for planning runs: the master reads parameters and preprocessed data, then every rank
 * runs doProcessAlgorithm.
 */
public abstract class PlanningAlgorithm extends GeoAlgorithm{
	
	//Parameters
	/**
	 * Output layer name
	 */
	protected static final String OUTPUT_LAYER = "OUTPUT_LAYER";
	
	//Input file name with preprocessed data
	protected static final String PREPROCESSED_FILE = "PREPROCESSED_FILE";
	
	//Output file name with the solution data
	protected static final String SOLUTION_FILE = "SOLUTION_FILE";
	
	//Starting and limit population size
	protected static final String POPULATION_SIZE = "POPULATION_SIZE";
	protected static final String MAX_POPULATION_SIZE = "MAX_POPULATION_SIZE";
	
	//CPU number for parallel version
	protected static final String PROCESSORS="PROCESSORS";
	
	//Inner vars
	/**
	 * Input data to recover
	 */
	protected String recoveryFileName;
	
	/**
	 * Output solution file name
	 */
	protected String saveFileName;
	
	/**
	 * Defines algorithm input and output parameters
	 * i.e. User has to provide a file with the preprocessed information and an output file name to save the solution.
	 */
	@Override
	public abstract void defineCharacteristics();
	
	/**
	 * Algorithm inner initialization
	 * @throws GeoAlgorithmExecutionException
	 */
	protected abstract void initializeInnerParameters() throws GeoAlgorithmExecutionException;

	/**
	 * Execute the algorithm
	 * @throws PlanningAlgorithmException
	 */
	protected abstract void doProcessAlgorithm() throws PlanningAlgorithmException;

	/**
	 * Recover the preprocessed data from a file
	 * @param file The full path of the input file
	 * @throws PlanningAlgorithmException
	 */
	protected abstract void recoveryPreprocesedData(String file) throws PlanningAlgorithmException;

	/**
	 * Get a IRecoveredData implementation with the solution
	 * @param solution 
	 */
	protected abstract IRecoveredData getRecoveredData(byte[] solution);
	
	/**
	 * Method which writes the solution in the output layer  
	 * @param solution
	 * @throws GeoAlgorithmExecutionException
	 */
	protected abstract void writeOutput(Object solution)throws GeoAlgorithmExecutionException;
	
	
	/**
	 * Know if the algorithm is executing as an mpj program
	 * @return boolean
	 */
	protected boolean isMPJExecution(){
		// Any Error from the rank query is taken to mean the code is running outside MPJ.
		try{
			MPI.COMM_WORLD.Rank();
			return true;
		} catch(Error e){
			return false;
		}
	}
	
	/**
	 * Returns if the proces is the master or not
	 *
	 * @return boolean
	 */
	protected boolean isMaster() {
		// Without MPJ the single process counts as the master, so serial runs take the master
		// path.
		try {
			if(MPI.COMM_WORLD.Rank() == 0) {
				return true;
			}
			return false;
		} catch (Error e) {
			return true;
		}
	}
	
	protected int myRank(){
		if(isMPJExecution())
			return MPI.COMM_WORLD.Rank();
		else
			return 0;
	}
	
	/**
	 * Only the master reads parameters and input data; the other ranks reach doProcessAlgorithm
	 * with unset fields and must set up their own state. Returns false if the task was cancelled.
	 */
	public boolean processAlgorithm() throws GeoAlgorithmExecutionException {
		try {
			//Initialization phase
			if (isMaster()) {
				initializeParameters();
				recoveryPreprocesedData(recoveryFileName);
				
				initializeInnerParameters(); 
			}
			
			//External call to a method with different MPI Implementation
			//This method should initialize correctly its own data
			
			//Execution phase
			doProcessAlgorithm();

			return !m_Task.isCanceled();
		} catch (PlanningAlgorithmException e) {
			e.printStackTrace();
			throw new GeoAlgorithmExecutionException(e.getMessage());
		}
	}
	
	/**
	 * First algorithm initialization method, before master recovery file phase
	 * @throws GeoAlgorithmExecutionException
	 */
	protected final void initializeParameters() throws GeoAlgorithmExecutionException {
		recoveryFileName = m_Parameters.getParameterValueAsString(PREPROCESSED_FILE);
		saveFileName = m_Parameters.getParameterValueAsString(SOLUTION_FILE);
	}
	
	/**
	 * Reads a serialized IRecoveredData from a plain file, or else the first entry of a zip
	 * archive; returns null if both fail.
	 */
	protected final IRecoveredData readPreprocessedData(String file) {
		IRecoveredData recoveredAux = null;
		try {
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			recoveredAux = (IRecoveredData) in.readObject();
			in.close();
			fileIn.close();
			return recoveredAux;
		} catch (ClassNotFoundException | FileNotFoundException e) {
			// File could not be read directly. Continue extracting data from zip
		} catch (IOException i) {
		}

		// Zip fallback: the first entry is extracted beside the input file and read as a
		// checkpoint, so a zipped input can only be GeneralRecoveryCheckpointData.
		String rootPath = file.substring(0, file.lastIndexOf(File.separator));
		String outFolderName = rootPath + File.separator;
		int BUFFER = 2048;

		// Any failure here, including an archive with no entries, is logged and ends in null.
		try{
		//Extracting and copying files
	
		UsefulMethods.info("Recuperando datos de '" + file);
		BufferedOutputStream dest = null;
		FileInputStream fis = new FileInputStream(file);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry = zis.getNextEntry();
 
		int count;
		UsefulMethods.info("Extrayendo: " + entry + " en " + outFolderName);
		
		byte readData[] = new byte[BUFFER];
		String extractedPath = outFolderName + entry.getName(); //Folder + filename
		// Rejects an entry name that resolves outside the input folder or to the folder itself,
		// before anything is written.
		checkInsideFolder(outFolderName, extractedPath);
		FileOutputStream fos = new FileOutputStream(extractedPath);
		
		dest = new BufferedOutputStream(fos, BUFFER);
		while ((count = zis.read(readData, 0, BUFFER)) != -1) {
			dest.write(readData, 0, count);
		}
		
		dest.flush();
		dest.close();
		zis.close();
			
		FileInputStream fileIn = new FileInputStream(extractedPath);
		ObjectInputStream in = new ObjectInputStream(fileIn);
		GeneralRecoveryCheckpointData chekpointData = (GeneralRecoveryCheckpointData) in.readObject();
		in.close();
		fileIn.close();

		//Compress the extracted file
		compressFile(extractedPath, entry.getName());
		return chekpointData;
		} catch(Exception e){
			Sextante.addErrorToLog(e);
		}
		return null;
	}
	
	/**
	 * Both paths are made canonical, so ".." segments and links are resolved before the prefix
	 * test.
	 */
	private static void checkInsideFolder(String folder, String path) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Zip entry outside of target folder: " + path);
		}
	}
	
	private void compressFile(String file, String name){
		try {
			UsefulMethods.info("Comprimiendo: " + file);
			int BUFFER = 2048;
			File fileIn = new File(file);
			FileInputStream fi = new FileInputStream(fileIn);
			
			FileOutputStream fileOut = new FileOutputStream(file);
			ZipOutputStream zipOut = new ZipOutputStream(fileOut);
			zipOut.setLevel(9);
			
			ZipEntry entry = new ZipEntry(name);
			zipOut.putNextEntry(entry);
			int count;
			
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
			byte data[] = new byte[BUFFER];
			
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				zipOut.write(data, 0, count);
			}
			
			origin.close();
			fi.close();
			zipOut.close();
			fileOut.close();
			if (!fileIn.delete()) {
				UsefulMethods.info("Falló al borrar " + fileIn.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected final void saveSolution(byte[] solution){
		saveSolution(solution, saveFileName);
	}
	
	/**
	 * Save solution to a file
	 * @param solution solution individual
	 * @param filename output file name
	 */
	protected final void saveSolution(byte[] solution, String filename) {
		// An IOException is rethrown unchecked, so a failed save stops the run rather than being
		// only printed.
		UsefulMethods.info("genetic_algorithm.finish.saving_solution", filename);
		try (FileOutputStream fileOut = new FileOutputStream(filename);
				ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			
			out.writeObject(getRecoveredData(solution));
		} catch (IOException i) {
			i.printStackTrace();
			throw new RuntimeException(i);
		}
	}
	
	/**
	 * Splits populationSize into even per-task counts in iterations[0..core) and returns the task
	 * count. With processors below 0, iterations is untouched and 0 is returned; with 0,
	 * iterations[0] gets the whole population.
	 */
	protected final Integer getIterations(int populationSize, int processors, int core, int[] iterations){
		//If there is no multithread, do it in serial
		//Msg: No hay multihilo, se procesa en serie
		if( processors < 0) {
			return 0;
		}
		
		//If 0 processors, do it in serial
		if( processors == 0){
			iterations[0] = populationSize;
			return 0;
		}
		
		//If the number of processors is greater than half the number of elements, limit the tasks to half the population
		if( processors > populationSize/2){
			core = populationSize/2;
		}
		
		int i;
		int restoSlave = -1;
		int dataDistribution = populationSize/core;
		//Msg: Esto evita mandar un dato (1) a un esclavo. Mensaje que sería necesario procesar
		//Msg: Si cada esclavo procesa un número impar no debe recibir datos, es mejor que lo procse el master
		if(isOdd(dataDistribution)){
			dataDistribution --;
		}

		boolean validData = false;
		// The loop stops at restoSlave = populationSize - core*dataDistribution. Example:
		// population 20, core 4: base 5 becomes 4, remainder 4, counts 6, 6, 4, 4.
		while(!validData){
			restoSlave++;
			if(restoSlave * (dataDistribution+1) + (core-restoSlave)*dataDistribution == populationSize){
				validData = true;
			}
		}
		int iteration;
		for(i = 0; i < core; i++){
			iteration = dataDistribution;
			if (restoSlave > 0) {
				//The remainder is handed out up to two iterations at a time to keep even task sizes
				int extra = Math.min(2, restoSlave);
				iteration += extra;
				restoSlave -= extra;
			}
			iterations[i] = iteration;
		}
		
		return core;
	}

	/**
	 * Negative odd numbers give false, since their remainder is -1.
	 */
	protected final boolean isOdd(int number){
		if(number%2==1)
			return true;
		else
			return false;
	}
}
