// PhantomJS script of PhantomJsPdfReportsExporter: pdf.js <page URL> <PDF file> renders the page to the PDF file
var page = require('webpage').create();
var args = require('system').args;

page.open(args[1], function (status) {
    if (status !== 'success') {
        console.error('Unable to open ' + args[1]);
        phantom.exit(1);
    } else {
        page.render(args[2]);
        phantom.exit(0);
    }
});
