<div class="header">Example REST services</div>
