/* Stand-in for the image library libImageProcessing: the app loads it but calls nothing of it,
 * so the library is empty. */
